/*
 * Sends System.out to an in-memory buffer and sets both logging switches to "1" for the job, then
 * sets them to "0" and puts the old stream back, even if the job throws.
 */
package smart.card;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import smart.card.util.CommonUtil;

/** Runs a job with logging on and returns what it printed. */
final class Logs {

    static String capture(Runnable job) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        CommonUtil.logSwitch = SmartCard1.logSwitch = "1";
        try {
            job.run();
        } finally {
            CommonUtil.logSwitch = SmartCard1.logSwitch = "0";
            System.setOut(out);
        }
        return printed.toString();
    }
}
