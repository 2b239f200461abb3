/*
 * Checks that WebuiProperties survive a save and reload, and that help requests resolve through
 * language, package and version fallbacks. Each test works in its own temporary directory, which
 * is removed after the test. The first test edits properties and saves them. It reads the raw XML
 * to confirm the password is not stored as written, then loads a second WebuiProperties from the
 * same file and checks each value. The second test writes help files plus a help section, passes
 * those settings to HelpFallbacks, and lets HelpProcessor pick a file on disk.
 */
package com.branerix.gwtui.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/**
 * The rules the jobs rest on: settings written and read back (passwords encrypted), and the help
 * fallbacks.
 */
public class ConfigRulesTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh directory, and
     * delete() removes it afterwards.
     */
    private final File m_dir = createDir();

    @After
    public void delete() {
        FileUtils.deleteQuietly(m_dir);
    }

    @Test
    public void webuiPropertiesAreSavedAndReadBack() throws Exception {
        File file = new File(m_dir, "conf/webuiProperties.xml");
        WebuiProperties properties = new WebuiProperties(file);
        // The comma checks that a value containing a separator comes back whole after the round
        // trip.
        properties.setPassword("general/adminpassword", "s3cret, with comma");
        properties.createEnvironment("zeta").setPort(7000);
        // Alpha is created after zeta but is expected first from getOrderedEnvironments, so the
        // order is not the order of creation.
        properties.createEnvironment("Alpha").setActivation("baanlogin_ssl");
        properties.getLogicalIdAccessor().create("id1").setEnvironment("zeta");
        properties.getLogicalIdAccessor().create("id2");
        // Only id2 is left when saving, which the read-back asserts with a size of one.
        properties.getLogicalIdAccessor().delete("id1");
        properties.getLoginSettings().setUserProfilePermission(new UserProfilePermission("ann", true));
        properties.getLoginSettings().setUserProfilePermission(new UserProfilePermission("bob", false));
        // A second permission for ann replaces the first, so two entries remain and ann's is the
        // later false one.
        properties.getLoginSettings().setUserProfilePermission(new UserProfilePermission("ann", false));
        properties.save();

        // The raw file must not contain the plain password text, which shows setPassword stores it
        // in another form.
        String text = FileUtils.readFileToString(file, "UTF-8");
        assertFalse(text, text.contains("s3cret"));
        WebuiProperties read = new WebuiProperties(file);
        assertEquals("s3cret, with comma", read.getPassword("general/adminpassword"));
        assertEquals("Alpha", read.getOrderedEnvironments().get(0).getName());
        assertEquals(7000, read.getNamedEnvironment("zeta").getPort());
        assertNull(read.getNamedEnvironment("none"));
        assertEquals(1, read.getLogicalIdAccessor().getAll().size());
        assertEquals("id2", read.getLogicalIdAccessor().getAll().get(0).getName());
        assertEquals(2, read.getLoginSettings().getUserProfilePermissions().size());
        assertFalse(read.getLoginSettings().getUserProfilePermission("ann").isUserProfileEditingAllowed());
        // A value that is not an encrypted password reads as none.
        read.setValue("general/adminpassword", "plain");
        assertNull(read.getPassword("general/adminpassword"));
    }

    @Test
    public void helpFallsBackByLanguagePackageAndVersion() throws Exception {
        write("en/ln/10.7/a.html");
        write("en/ln/9.6/a.html");
        write("nl/tc/10.8/b.html");
        File file = new File(m_dir, "webuiProperties.xml");
        FileUtils.write(file, "<webui><help><package name='tt' fallback='tc'/><package name='tc' fallback='ln'/></help></webui>", "UTF-8");
        WebuiProperties properties = new WebuiProperties(file);
        HelpFallbacks fallbacks = new HelpFallbacks();
        fallbacks.update(properties.getHelpSettings());
        // Languages go from the full locale to the bare language and then to en. Packages follow
        // the fallback attributes: tt to tc to ln.
        assertEquals(Arrays.asList("nl_BE", "nl", "en"), fallbacks.getLanguages("nl_BE"));
        assertEquals(Arrays.asList("tt", "tc", "ln"), fallbacks.getPackages("tt"));

        // m_dir is the help root, and files sit at language/package/version/name.
        HelpProcessor processor = new HelpProcessor(new CachedHelpFallbacks(), fallbacks, m_dir.getPath());
        // b.html exists only under nl/tc/10.8. It is reached by trying nl_BE then nl for the
        // language, and tt then tc for the package.
        assertEquals(file("nl/tc/10.8/b.html"), processor.processHelpRequest("nl_BE", "tt", "10.8", "b.html"));
        // the highest version, by number: 10.7 above 9.6
        assertEquals(file("en/ln/10.7/a.html"), processor.processHelpRequest("nl_BE", "tt", "10.8", "a.html"));
        // No de folder exists, so the language falls back to en, and the ln package has 9.6
        // exactly.
        assertEquals(file("en/ln/9.6/a.html"), processor.processHelpRequest("de", "ln", "9.6", "a.html"));
        // Package xx has no fallback and no files, so the request yields null.
        assertNull(processor.processHelpRequest("de", "xx", "1", "a.html"));
    }

    private File file(String a_path) {
        return new File(m_dir, a_path);
    }

    /**
     * Writes the path itself as the file's content and confirms the file was created.
     */
    private void write(String a_path) throws Exception {
        FileUtils.write(file(a_path), a_path, "UTF-8");
        assertTrue(file(a_path).isFile());
    }

    /**
     * A field initializer cannot throw a checked exception, so the IOException is wrapped in an
     * unchecked one.
     */
    private static File createDir() {
        try {
            return Files.createTempDirectory("config").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
