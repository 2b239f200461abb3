package com.branerix.gwtui.server.admin.session;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.IsHandleStore;
import com.branerix.gwtui.server.io.FileUploader;
import com.branerix.gwtui.shared.SessionUpdate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

/**
 * Asks the client for one file and keeps it, under a handle of the application, until the
 * application ends.
 */
public class SingleFileUploader implements IsHandleStore.Resource, FileUploader {

	private final String m_name;
	private int m_handle;
	private File m_file;

	private SingleFileUploader(String a_name) {
		m_name = a_name;
	}

	/** A new upload of the application; a_name names the file. */
	public static SingleFileUploader getInstance(ApplicationState a_application, String a_name) {
		SingleFileUploader uploader = new SingleFileUploader(a_name);
		uploader.m_handle = a_application.createHandle(uploader);
		return uploader;
	}

	/** Asks the client, in the session's update, to upload the file. */
	public void handleSessionUpdate(SessionUpdate a_update) {
		a_update.setFileUploadHandle(m_handle);
	}

	@Override
	public synchronized void upload(int a_handle, String a_fileName, InputStream a_content) throws IOException {
		File file = File.createTempFile(m_name, ".upload");
		try {
			FileUtils.copyInputStreamToFile(a_content, file);
		} catch (IOException | RuntimeException e) {
			FileUtils.deleteQuietly(file);
			throw e;
		}
		destroy();
		m_file = file;
	}

	/** @return true if the file of this handle was uploaded. */
	public synchronized boolean uploadComplete(int a_handle) {
		return a_handle == m_handle && m_file != null;
	}

	public synchronized File getFile() {
		return m_file;
	}

	@Override
	public synchronized void destroy() {
		FileUtils.deleteQuietly(m_file);
		m_file = null;
	}
}
