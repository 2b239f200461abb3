package com.branerix.gwtui.server.config;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A file whose name is a display name (a user, environment or profile name) encoded so that any
 * name is a valid file name: each character other than letters, digits, '.', '-' and '_' is
 * written as %XX per UTF-8 byte. "." and ".." stay as they are; callers check the result stays in
 * its folder.
 */
public class UUFile {

    private static final String UTF8 = "UTF-8";

    private final File m_file;

    public UUFile(File a_file) {
        m_file = a_file;
    }

    public UUFile(File a_folder, String a_displayName) {
        m_file = new File(a_folder, encode(a_displayName));
    }

    public UUFile(UUFile a_folder, String a_displayName) {
        this(a_folder.getFile(), a_displayName);
    }

    public File getFile() {
        return m_file;
    }

    public String getDisplayName() {
        try {
            return URLDecoder.decode(m_file.getName().replace("+", "%2B"), UTF8);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return m_file.getName();
        }
    }

    private static String encode(String a_name) {
        StringBuilder encoded = new StringBuilder();
        try {
            for (byte b : a_name.getBytes(UTF8)) {
                char c = (char) (b & 0xff);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_') {
                    encoded.append(c);
                } else {
                    encoded.append(String.format("%%%02X", b & 0xff));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return encoded.toString();
    }
}
