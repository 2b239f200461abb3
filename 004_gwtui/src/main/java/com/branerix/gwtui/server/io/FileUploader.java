package com.branerix.gwtui.server.io;

/**
 * Receives the files that a client uploads for its application.
 */
public interface FileUploader {
}
