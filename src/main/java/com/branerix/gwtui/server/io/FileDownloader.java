package com.branerix.gwtui.server.io;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Sends files of an application to its client.
 */
public interface FileDownloader {

    /**
     * Sends the file handed to the client under the handle as the response.
     *
     * @throws java.io.FileNotFoundException if the handle names no file
     */
    void download(int a_handle, HttpServletResponse a_response) throws IOException;
}
