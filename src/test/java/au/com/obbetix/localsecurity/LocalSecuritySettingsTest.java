/*
 * Checks how LocalSecuritySettings reads and writes security.xml. It reads element and attribute
 * names in either case, and a zero port keeps the default 49999. An unknown or non-numeric type
 * key gives NONE, and save writes only after a change and only while the type is not NONE. The
 * getInstance singleton is loaded once in loadTheSettingsOnce, and readAgain builds a separate
 * instance so a test can see what is on disk now.
 */
package au.com.obbetix.localsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * security.xml lives beside catalina.home (target/ in the build). getInstance reads it once, so
 * the rule tests read it again through a fresh instance.
 */
public class LocalSecuritySettingsTest {

    /**
     * catalina.home must be set when this class loads, or new File(null) throws
     * NullPointerException; the file sits in that folder's parent.
     */
    public static final File settingsFile = new File(new File(System.getProperty("catalina.home")).getParentFile(), "security.xml");

    static void writeSettings(String xml) throws Exception {
        Files.write(settingsFile.toPath(), xml.getBytes());
    }

    private static LocalSecuritySettings readAgain() throws Exception {
        // getDeclaredConstructor finds the no-argument constructor whatever its access, and
        // setAccessible lets the test call it.
        Constructor<LocalSecuritySettings> constructor = LocalSecuritySettings.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @BeforeClass
    public static void loadTheSettingsOnce() throws Exception {
        // Type key 2 is read as MAS, as readsOnceAndSavesAChange asserts.
        writeSettings("<localSecurity><type key=\"2\"/><mas mas_ip=\"127.0.0.1\" mas_port=\"50001\"/></localSecurity>");
        LocalSecuritySettings.getInstance();
        // The file is deleted right after the first read, so readsOnceAndSavesAChange shows that
        // the singleton kept what it had read.
        settingsFile.delete();
    }

    @After
    public void removeSettings() {
        settingsFile.delete();
    }

    @Test
    public void readsOnceAndSavesAChange() throws Exception {
        LocalSecuritySettings settings = LocalSecuritySettings.getInstance();
        assertEquals("read once, before the file went", LocalSecurityType.MAS, settings.getSecurityType());
        assertEquals("127.0.0.1", settings.getMASIPAddress());
        assertEquals(50001, settings.getMASPort());

        // The port change lets save write all three values, so the fresh read finds 50002 beside
        // the unchanged type and address.
        settings.setMASPort(50002);
        settings.save();
        LocalSecuritySettings saved = readAgain();
        assertEquals(LocalSecurityType.MAS, saved.getSecurityType());
        assertEquals("127.0.0.1", saved.getMASIPAddress());
        assertEquals(50002, saved.getMASPort());
    }

    @Test
    public void readsUpperCaseNamesAndKeepsTheDefaultPortForZero() throws Exception {
        writeSettings("<LOCALSECURITY><TYPE KEY=\"1\"/><MAS MAS_IP=\"127.0.0.1\" MAS_PORT=\"0\"/></LOCALSECURITY>");
        LocalSecuritySettings settings = readAgain();
        assertEquals(LocalSecurityType.MICROGUARD, settings.getSecurityType());
        assertEquals("127.0.0.1", settings.getMASIPAddress());
        // Port 0 in the file leaves the default 49999 in place.
        assertEquals(49999, settings.getMASPort());
    }

    @Test
    public void anUnknownOrNonNumericKeyGivesNone() throws Exception {
        writeSettings("<localSecurity><type key=\"abc\"/></localSecurity>");
        assertEquals(LocalSecurityType.NONE, readAgain().getSecurityType());
        writeSettings("<localSecurity><type key=\"7\"/></localSecurity>");
        assertEquals(LocalSecurityType.NONE, readAgain().getSecurityType());
    }

    @Test
    public void savesNothingBeforeAChangeOrWhileTheTypeIsNone() throws Exception {
        // No file is on disk, so the fresh instance starts at type NONE. The port change alone
        // still writes nothing, and only setting HASP lets save create the file.
        LocalSecuritySettings settings = readAgain();
        settings.save();
        assertFalse(settingsFile.exists());

        settings.setMASPort(50003);
        settings.save();
        assertFalse("type NONE", settingsFile.exists());

        settings.setSecurityType(LocalSecurityType.HASP);
        settings.save();
        assertTrue(settingsFile.exists());
        assertEquals(LocalSecurityType.HASP, readAgain().getSecurityType());
    }
}
