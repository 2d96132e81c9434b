/*
 * Runs with no dongle attached and no licence server answering. It checks that acquireLicense
 * finds no source and saves nothing, and that DongleManager reads nothing. It also checks how
 * dongle session ids are validated and how revocation listeners are called.
 */
package au.com.obbetix.localsecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import au.com.obbetix.localsecurity.dongle.DongleManager;
import au.com.obbetix.localsecurity.exceptions.LocalSecurityInitialisationException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * No dongle is attached (the driver stand-ins) and no licence server answers.
 */
public class NoLicenceSourceTest {

    @Test
    public void noSourceIsFoundAndNothingIsSaved() {
        LocalSecurityInitialisationException refused = assertThrows(LocalSecurityInitialisationException.class,
                () -> LocalSecurityManager.acquireLicense("HYW", "s1", "127.0.0.1"));
        assertEquals("Failed to find a Licence Service!", refused.getMessage());
        // A failed search leaves no security.xml behind and the type at NONE.
        assertFalse(LocalSecuritySettingsTest.settingsFile.exists());
        assertEquals(LocalSecurityType.NONE, LocalSecuritySettings.getInstance().getSecurityType());
    }

    @Test
    public void theDongleManagerFindsNoDongle() {
        DongleManager manager = DongleManager.getInstance();
        // Initialisation succeeds without a dongle; only the checks and reads below come back
        // empty.
        manager.init(false, 60000);
        assertTrue(manager.isInitialized());
        assertFalse(manager.isDongleConnected());
        assertNull(manager.read(LocalSecurityFranchise.HYW));
    }

    @Test
    public void onlyTheNewestDongleSessionValidatesAndAWrongOneClearsIt() {
        DongleManager manager = DongleManager.getInstance();
        String first = manager.createDongleSessionId();
        // Each new session id replaces the one before, so only the newest is held.
        String newest = manager.createDongleSessionId();
        assertEquals(newest, manager.getDongleSessionId());
        assertTrue(manager.validateDongleSessionId(newest));
        // Validating the older id fails and also clears the held id, so afterwards even the newest
        // id no longer validates.
        assertFalse(manager.validateDongleSessionId(first));
        assertNull(manager.getDongleSessionId());
        assertFalse(manager.validateDongleSessionId(newest));
    }

    @Test
    public void listenersAreToldOnceEachInOrderDespiteAFailingOne() {
        List<String> told = new ArrayList<String>();
        LicenseRevocationListener first = id -> told.add("first " + id);
        LicenseRevocationListener failing = id -> {
            throw new IllegalStateException("listener failed");
        };
        LicenseRevocationListener last = id -> told.add("last " + id);
        LicenseRevocationListener removed = id -> told.add("removed " + id);
        LocalSecurityManager.addLicenseListener(first);
        LocalSecurityManager.addLicenseListener(failing);
        LocalSecurityManager.addLicenseListener(last);
        // The first listener is added twice, and another listener is added and then removed. The
        // expected list shows the first listener told once and the removed one not told. The
        // failing listener's exception stops neither the later listener nor
        // notifyLicenseRevocation itself.
        LocalSecurityManager.addLicenseListener(first);
        LocalSecurityManager.addLicenseListener(removed);
        LocalSecurityManager.removeLicenseListener(removed);

        LocalSecurityManager.notifyLicenseRevocation("L1");
        assertEquals(List.of("first L1", "last L1"), told);
    }
}
