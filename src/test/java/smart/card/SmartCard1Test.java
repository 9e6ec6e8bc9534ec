package smart.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.junit.Test;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;

import smart.card.entity.CertInfo;

/**
 * Runs over the MY store src/test/resources/my-store.pem and the native stand-ins of stubs/, which
 * the test classpath holds too. Its first certificate is "CN=Tan Ah Kow,
 * OID.1.3.6.1.4.1.99999.1=S1234567A", its last "CN=S2345678C"; their issuer's names hold no ID.
 */
public class SmartCard1Test {

    @Test
    public void staticBlockUnpacksClasspathLibrariesOntoLibraryPath() throws Exception {
        // Initialising the class runs its static block, which loads the native libraries through
        // CommonUtil.loadJarLib.
        Class.forName(SmartCard1.class.getName());
        File unpacked = new File(System.getProperty("java.io.tmpdir"), "smart-card-lib");
        String path = System.getProperty("jna.library.path");

        // loadJarLib appends the folder after File.pathSeparator only when jna.library.path
        // already had a value, so this holds only if the test JVM sets that property beforehand.
        assertTrue(path, path.endsWith(File.pathSeparator + unpacked.getPath()));
        // Copied by this JVM, not left from an earlier run.
        long started = ManagementFactory.getRuntimeMXBean().getStartTime() - 1000;
        // The first and last libList entries are checked; the helper library is the one SmartCard1
        // takes its handle from.
        assertTrue(new File(unpacked, System.mapLibraryName("uChange")).lastModified() > started);
        assertTrue(new File(unpacked, System.mapLibraryName("Crypt32")).lastModified() > started);
    }

    @Test
    public void libLoadCertInfoStrLogsSelectedSubject() {
        // A lambda can only assign to an effectively final local, so the result leaves the job
        // through this one-element array.
        CertInfo[] certInfo = new CertInfo[1];
        String log = Logs.capture(() -> certInfo[0] = SmartCard1.libLoadCertInfoStr());

        assertEquals("200", certInfo[0].getStatus());
        // The trailing newline makes the assertion require the whole subject up to the end of the
        // logged line, not just a prefix of it.
        assertTrue(log, log.contains("certCtx :CN=Tan Ah Kow, OID.1.3.6.1.4.1.99999.1=S1234567A\n"));
    }

    @Test
    public void libLoadCertWalksWholeStore() {
        CertInfo certInfo = SmartCard1.libLoadCert();

        assertEquals("200", certInfo.getStatus());
        // Both values match the store's last certificate, whose subject has a CN but no ID
        // attribute, so the ID comes back empty rather than null.
        assertEquals("", new String(certInfo.getNRIC_FIN_PASSPORT()));
        assertEquals("S2345678C", new String(certInfo.getU_NAME()));
    }

    @Test
    public void libLoadCertNcryptGoesOnFromHelperSelectedCertificateThroughStore() {
        CertInfo certInfo = SmartCard1.libLoadCertNcrypt();

        assertEquals("200", certInfo.getStatus());
        assertEquals("S2345678C", new String(certInfo.getU_NAME()));
    }

    @Test
    public void libLoadCertJNcryptSearchesOnlyWhenProviderGivesItsStore() {
        // The provider stand-in holds no properties.
        CertInfo certInfo = SmartCard1.libLoadCertJNcrypt();

        assertEquals("200", certInfo.getStatus());
        // A null name means no certificate was read, as expected when the provider gives no store
        // to search.
        assertNull(certInfo.getU_NAME());
    }

    @Test
    public void libLoadCertDetailInStrReadsIdNameAndDates() {
        CertInfo certInfo = SmartCard1.libLoadCertDetailInStr();

        assertEquals("200", certInfo.getStatus());
        assertEquals("S1234567A", new String(certInfo.getNRIC_FIN_PASSPORT()));
        // The expected name is the first certificate's CN with its spaces removed.
        assertEquals("TanAhKow", new String(certInfo.getU_NAME()));
        assertEquals("2020-06-01T00:00:00Z", certInfo.getIsac_card_valid_from());
        assertEquals("2099-06-01T00:00:00Z", certInfo.getIsac_card_valid_to());
    }

    @Test
    public void libLoadCertDetailInStrLeavesNameUnsetWhenSanLacksMailDomain() {
        // The store's only certificate has no CN, and its SAN is "RFC822 Name=d.ong@other.example".
        Function setenv = NativeLibrary.getInstance("c").getFunction("setenv");
        setenv.invoke(new Object[]{"MY_STORE", "src/test/resources/no-name-store.pem", 1});
        CertInfo certInfo;
        try {
            certInfo = SmartCard1.libLoadCertDetailInStr();
        } finally {
            // System.getenv reads the JVM's snapshot of the environment taken at startup, which
            // setenv does not change, so this restores the original path.
            setenv.invoke(new Object[]{"MY_STORE", System.getenv("MY_STORE"), 1});
        }

        assertEquals("200", certInfo.getStatus());
        // The ID is still expected without a CN or a matching SAN domain; only the name stays
        // null.
        assertEquals("S1111111D", new String(certInfo.getNRIC_FIN_PASSPORT()));
        assertNull(certInfo.getU_NAME());
        assertNotNull(certInfo.getIsac_card_valid_to());
    }

    @Test
    public void getUidKeepsLongValueUnderLabelHoldingOidPastItsStart() {
        // Only a label that contains "OID" after its first character passes, as in "xOID"; the
        // value must have nine characters, so "12345678" fails.
        assertEquals("123456789", SmartCard1.getUid("uId->xOID=123456789|uName->n"));
        assertEquals("", SmartCard1.getUid("uId->OID.1=123456789|uName->n"));
        assertEquals("", SmartCard1.getUid("uId->CN=123456789|uName->n"));
        assertEquals("", SmartCard1.getUid("uId->xOID=12345678|uName->n"));
        // Without the "|uName->" part that follows the value, no ID is returned.
        assertEquals("", SmartCard1.getUid("uId->xOID=123456789"));
    }
}
