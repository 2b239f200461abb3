package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * Serializable carrier describing a file to show: an integer handle, whether to open a new window,
 * its title, and flags for forced download and PDF.
 */
public class FileToShowInfo implements Serializable {
    /**
     * Holds an Integer handle despite its name; it is null after the no-argument constructor.
     */
    private Integer m_filePath;
    private boolean m_newWindow;
    private String m_windowTitle;
    private boolean m_forceDownload;
    private boolean m_pdf;

    /**
     * Leaves every field at its default: null handle and title, and all flags false.
     */
    public FileToShowInfo() {
    }

    public FileToShowInfo(Integer a_pathFile, boolean a_newWindow, String a_windowTitle, boolean a_forceDownload,
            boolean a_pdf) {
        m_filePath = a_pathFile;
        m_newWindow = a_newWindow;
        m_windowTitle = a_windowTitle;
        // Only the forced-download flag has a setter; the other fields can only be set through
        // this constructor.
        setForceDownload(a_forceDownload);
        m_pdf = a_pdf;
    }

    public Integer getFilePath() {
        return m_filePath;
    }

    public boolean isNewWindow() {
        return m_newWindow;
    }

    public String getWindowTitle() {
        return m_windowTitle;
    }

    public boolean isForceDownload() {
        return m_forceDownload;
    }

    public void setForceDownload(boolean forceDownload) {
        m_forceDownload = forceDownload;
    }

    public boolean isPdf() {
        return m_pdf;
    }

}
