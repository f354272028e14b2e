package com.brarorex.device.web.fujifilm;

import com.brarorex.server.host.HostData;
import com.brarorex.server.standin.fujifilm.FujiFilmStandInPrinter;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs in the printer's job log are charged by the periodic task. */
class FujiFilmJobLogTest extends FujiFilmTestBase {

    /** A copy job is charged to its user (3 grayscale pages, $0.30). */
    @Test
    void copyCharged() throws InterruptedException {
        HostData.UserData fred = hostData().findUser("fred");
        double before = fred.balance;
        printerReady().addCopyJob("fred", "A4", false, 3, 1);
        // 3 grayscale pages at $0.10 each come to $0.30.
        await("copy charged", () -> Math.abs(fred.balance - (before - 0.30)) < 1e-9);
    }

    /** Scan and fax jobs are charged at their own page costs (4 scanned pages at $0.05, 2 faxed at $0.20). */
    @Test
    void scanAndFaxCharged() throws InterruptedException {
        HostData.UserData ivan = hostData().findUser("ivan");
        double before = ivan.balance;
        FujiFilmStandInPrinter printer = printerReady();
        printer.addJob("ivan", null, "Scan", "A4", false, 4);
        printer.addJob("ivan", null, "FAX", "A4", false, 2);
        // 4 × $0.05 plus 2 × $0.20 gives $0.20 + $0.40 = $0.60.
        await("scan and fax charged", () -> Math.abs(ivan.balance - (before - 0.60)) < 1e-9);
    }

    /**
     * The account and comment chosen at unlock are kept under the session token the printer
     * records with the job, and the job is charged to that account with that comment.
     */
    @Test
    void chargedToTheSessionsAccount() throws InterruptedException {
        HttpClient client = loggedInAs("hana");
        follow(client, get(client, BASE + "unlock"));
        postForm(client, BASE + "account-select", "return=unlock&account-id=300");
        String unlock = follow(client, postForm(client, BASE + "account-details", "return=unlock&comment=Lab+run")).body();
        // The session token is read from the unlock page and sent with the job, prefixed with the
        // account id as "300:".
        Matcher token = Pattern.compile("data-session-token=\"([^\"]+)\"").matcher(unlock);
        assertTrue(token.find(), unlock);

        HostData.AccountData lab = hostData().findAccount(300);
        double before = lab.balance;
        printerReady().addJob("hana", "300:" + token.group(1), "Copy", "A4", true, 2);
        // 2 color pages cost $1.00, taken from the account's balance rather than the user's. The
        // recorded transaction must then carry the user, the account's name and the comment.
        await("copy charged to the account", () -> Math.abs(lab.balance - (before - 1.00)) < 1e-9);
        assertTrue(hostData().transactions.stream().anyMatch(t -> t.username().equals("hana")
                && t.account().equals("Fuji Lab") && t.description().contains("comment: Lab run")));
    }

    /** Two copy jobs read in one download, numbered 9 and 10 (or 99 and 100, ...), are charged once each. */
    @Test
    void jobsPastANewDigitChargedOnce() throws InterruptedException {
        HostData.UserData fred = hostData().findUser("fred");
        double before = fred.balance;
        FujiFilmStandInPrinter printer = printerReady();
        // Holding the printer's monitor keeps this run of jobs whole against any other code that
        // synchronizes on the same printer.
        synchronized (printer) {
            // jobs of no user (not charged) until the next two numbers are 9 and 10, 99 and 100, ...
            String number = printer.addCopyJob("", "A4", false, 1, 1);
            // Stops when the last number plus 2 is a one followed by zeros. After job 8, 8 + 2 =
            // 10 matches, so the next two jobs are 9 and 10; after 98 they are 99 and 100.
            while (!String.valueOf(Long.parseLong(number) + 2).matches("10*")) {
                number = printer.addCopyJob("", "A4", false, 1, 1);
            }
            printer.addCopyJob("fred", "A4", false, 1, 1);
            printer.addCopyJob("fred", "A4", false, 1, 1);
        }
        await("copies charged", () -> Math.abs(fred.balance - (before - 0.20)) < 1e-9);
        // After both charges, six more seconds pass and the balance is checked again, so a job
        // charged a second time later fails the test.
        Thread.sleep(6000);
        assertEquals(before - 0.20, fred.balance, 1e-9);
    }

    /** The stand-in printer once the first job-log download has noted where its log stands. */
    private static FujiFilmStandInPrinter printerReady() throws InterruptedException {
        port();
        HostData.DeviceData device = hostData().findDevice(1004);
        // Waits until the device config holds a last job id, so jobs added after this lie past the
        // noted position.
        await("job log position noted", () -> !hostData().deviceConfig(device, "ext-device.fujifilm.logs-last-job-id").isBlank());
        return FujiFilmStandInPrinter.start("127.0.0.3");
    }
}
