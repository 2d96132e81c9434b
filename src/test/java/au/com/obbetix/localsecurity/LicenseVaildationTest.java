/*
 * Checks how LicenseVaildation refuses its validation files. The constructor fails when no file
 * exists, and each getter throws when the files are out of date, carry a checksum or version it
 * rejects, or lack a file that the market needs. ValidationFiles writes the files into the working
 * folder inside each test, and the files are deleted after every test.
 */
package au.com.obbetix.localsecurity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import au.com.obbetix.localsecurity.exceptions.CurrentApplicationOutOfDateException;
import au.com.obbetix.localsecurity.exceptions.LicenseValidationFileNotFoundException;
import au.com.obbetix.localsecurity.exceptions.LocalSecurityLicenseIsNotValidException;

import org.junit.After;
import org.junit.Test;

/**
 * The validation files are looked for from the working folder upward; the tests write them there.
 */
public class LicenseVaildationTest {

    @After
    public void deleteFiles() {
        // Runs after every test, pass or fail, so files written by one test cannot let the
        // constructor succeed in noValidationFileIsRefused.
        ValidationFiles.deleteAll();
    }

    @Test
    public void noValidationFileIsRefused() throws Exception {
        assertThrows(LicenseValidationFileNotFoundException.class, () -> new LicenseVaildation("HYW", "AU", "1234"));
    }

    @Test
    public void outOfDateFilesRefuseEveryCheck() throws Exception {
        // All three files carry the serial that the constructor is given, so the refusals below
        // come from their dates. isDisabledDongleFileValidDate reports false instead of throwing.
        ValidationFiles.writeAll("1234");
        LicenseVaildation validation = new LicenseVaildation("HYW", "AU", "1234");
        assertThrows(CurrentApplicationOutOfDateException.class, validation::getIsSerialNumberValid);
        assertThrows(CurrentApplicationOutOfDateException.class, validation::getWillLicenseDeactivatedNextMonth);
        assertThrows(CurrentApplicationOutOfDateException.class, validation::getIsReynoldsDMSEnabled);
        assertFalse(validation.isDisabledDongleFileValidDate());
    }

    @Test
    public void aChecksumOrVersionMismatchIsNotValid() throws Exception {
        // The checksum field here is one more than the block's CRC-32.
        ValidationFiles.write("mclang03.dll", "1.00", false, "1234");
        LicenseVaildation validation = new LicenseVaildation("HYW", "AU", "1234");
        assertThrows(LocalSecurityLicenseIsNotValidException.class, validation::getIsSerialNumberValid);

        // The file is rewritten with the right checksum and version 2.00, and it is still refused.
        ValidationFiles.write("mclang03.dll", "2.00", true, "1234");
        assertThrows(LocalSecurityLicenseIsNotValidException.class, validation::getIsSerialNumberValid);
    }

    @Test
    public void aMissingSecondFileIsRefused() throws Exception {
        ValidationFiles.write("mclang03.dll", "1.00", true, "1234");
        // With only mclang03.dll present, market IN constructs without error, but the deactivation
        // and DMS checks report a missing file.
        LicenseVaildation validation = new LicenseVaildation("HYW", "IN", "1234");
        assertThrows(LicenseValidationFileNotFoundException.class, validation::getWillLicenseDeactivatedNextMonth);
        assertThrows(LicenseValidationFileNotFoundException.class, validation::getIsReynoldsDMSEnabled);
    }
}
