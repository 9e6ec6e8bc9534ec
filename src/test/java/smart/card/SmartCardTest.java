package smart.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import smart.card.entity.CertInfo;

/** Runs over the MY store src/test/resources/my-store.pem and the reader stand-in of stubs/. */
public class SmartCardTest {

    @Test
    public void retrieveIdTakesFirstValidCertificateWithEmailExtension() {
        CertInfo certInfo = SmartCard.RetrieveIdFromSmartCard();

        // The store's first certificate lacks the suffix, its second has expired.
        assertEquals("200", certInfo.getStatus());
        // The third certificate is chosen because the first two fail the suffix and validity
        // checks.
        assertEquals("S2345678C", new String(certInfo.getNRIC_FIN_PASSPORT()));
        assertEquals("Lim.Bee.Bee", new String(certInfo.getU_NAME()));
        // Unlike SmartCard1's ISO instants, these dates end in the year, so only the year is
        // checked.
        assertTrue(certInfo.getIsac_card_valid_from().endsWith(" 2020"));
        assertTrue(certInfo.getIsac_card_valid_to().endsWith(" 2099"));
    }

    @Test
    public void loadTerminalSmartCardIoConnectsToInsertedCard() {
        String log = Logs.capture(SmartCard::loadTerminalSmartCardIo);

        assertTrue(log, log.contains("terminals size: 2"));
        assertTrue(log, log.contains("card[T=1]: PC/SC card in Virtual PCD 00 00"));
    }

    @Test
    public void insertedSmartCardSizeCountsCardsNotReaders() throws Exception {
        assertEquals(1, SmartCard.insertedSmartCardSize());
        // Ending the virtual card process leaves the readers in place, so the count should drop to
        // zero.
        new ProcessBuilder("pkill", "-f", "vicc -t iso7816").start().waitFor();
        try {
            assertEquals(0, waitForCards(0));
        } finally {
            new ProcessBuilder("stubs/reader").inheritIO().start().waitFor();
            assertEquals(1, waitForCards(1));
        }
    }

    private static int waitForCards(int expected) throws InterruptedException {
        int cards = SmartCard.insertedSmartCardSize();
        // Polls for up to 50 tries of 200 ms, about ten seconds. It returns the last count so a
        // failed assertion shows the actual number.
        for (int tries = 0; cards != expected && tries < 50; tries++) {
            Thread.sleep(200);
            cards = SmartCard.insertedSmartCardSize();
        }
        return cards;
    }
}
