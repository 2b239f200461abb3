package com.branerix.gwtui.server.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Receives the files that a client uploads for its application.
 */
public interface FileUploader {

    /**
     * Receives a file that the client uploads under a handle that its application gave it.
     */
    void upload(int a_handle, String a_fileName, InputStream a_content) throws IOException;
}
