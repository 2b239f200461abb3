package com.branerix.gwtui.server.io;

/**
 * Sends files of an application to its client.
 */
public interface FileDownloader {
}
