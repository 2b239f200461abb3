/*
 * Stores the log events of one application as records in a temporary file and reads them back by
 * index. append writes each record at the end of the file and remembers its start offset;
 * getEntries seeks to those offsets and reads the fields back in the same order they were written.
 * The offset list is the index of readable records, and all methods that touch it or the file
 * synchronize on the log. destroy drops the index, closes the file and deletes it.
 */
package com.branerix.gwtui.server;

import com.branerix.gwtui.shared.LogEntry;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * The event log of one application: the log events of its requests, kept in a temporary file
 * until the application ends.
 */
public class EventLog {
    private static final Logger LOG = ESAPI.getLogger(EventLog.class);
    /** writeUTF takes at most 65535 bytes; longer texts are cut to this many characters. */
    private static final int MAX_TEXT = 16000;

    private final File m_file;
    private final RandomAccessFile m_data;
    private final List<Long> m_offsets = new ArrayList<Long>();

    public EventLog() throws IOException {
        m_file = File.createTempFile("eventlog", ".dat");
        // The temporary file is also removed at JVM exit in case destroy is never called.
        m_file.deleteOnExit();
        m_data = new RandomAccessFile(m_file, "rw");
    }

    public synchronized void append(LoggingEvent a_event) {
        ThrowableInformation info = a_event.getThrowableInformation();
        String stacktrace = null;
        if (info != null) {
            // The stack trace lines are joined with the platform line separator into a single
            // text.
            stacktrace = String.join(System.lineSeparator(), info.getThrowableStrRep());
        }
        try {
            long offset = m_data.length();
            // getEntries moves the file pointer, so each append seeks back to the end first.
            m_data.seek(offset);
            m_data.writeUTF(String.valueOf(a_event.getLevel()));
            m_data.writeLong(a_event.getTimeStamp());
            m_data.writeUTF(cut(a_event.getLoggerName()));
            m_data.writeUTF(cut(a_event.getRenderedMessage()));
            // cut writes "" for a null stack trace, so this flag is what tells "no stack trace"
            // apart from an empty one.
            m_data.writeBoolean(stacktrace != null);
            m_data.writeUTF(cut(stacktrace));
            // The offset is recorded only after the whole record is written, so a record whose
            // write fails is never indexed or read.
            m_offsets.add(offset);
        } catch (IOException e) {
            LOG.error(Logger.EVENT_FAILURE, "Failed to write event log " + m_file, e);
        }
    }

    /**
     * @param a_from index of the first entry
     * @param a_count number of entries, or -1 for all from a_from on
     * @return the entries, fewer when the log ends earlier
     */
    public synchronized LogEntry[] getEntries(int a_from, int a_count) {
        // With a size of 10, a_from 8 and a_count 5, end is min(10, 13) = 10, so 2 entries come
        // back.
        int end = a_count < 0 ? m_offsets.size() : Math.min(m_offsets.size(), a_from + a_count);
        List<LogEntry> entries = new ArrayList<LogEntry>();
        try {
            for (int i = Math.max(a_from, 0); i < end; i++) {
                m_data.seek(m_offsets.get(i));
                String level = m_data.readUTF();
                long timestamp = m_data.readLong();
                String logger = m_data.readUTF();
                String message = m_data.readUTF();
                boolean hasStacktrace = m_data.readBoolean();
                String stacktrace = m_data.readUTF();
                entries.add(new LogEntry(level, timestamp, logger, message, hasStacktrace ? stacktrace : null));
            }
        } catch (IOException e) {
            LOG.error(Logger.EVENT_FAILURE, "Failed to read event log " + m_file, e);
        }
        // If a read fails, the entries read before the failure are still returned.
        return entries.toArray(new LogEntry[entries.size()]);
    }

    public synchronized int size() {
        return m_offsets.size();
    }

    public synchronized void destroy() {
        m_offsets.clear();
        try {
            m_data.close();
        } catch (IOException e) {
            LOG.error(Logger.EVENT_FAILURE, "Failed to close event log " + m_file, e);
        }
        m_file.delete();
    }

    private static String cut(String a_text) {
        if (a_text == null) {
            return "";
        }
        // Modified UTF-8 takes at most 3 bytes per character, so 16000 characters stay within
        // 48000 bytes.
        return a_text.length() > MAX_TEXT ? a_text.substring(0, MAX_TEXT) : a_text;
    }
}
