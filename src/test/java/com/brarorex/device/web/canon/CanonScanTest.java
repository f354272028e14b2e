/*
 * Walks the scan pages of device 1001 from the scan list to the end of a scan, then checks the
 * host's scan-job records and the job's upload folder. page() posts a form and follows the
 * redirects, and jobId() reads the job id from the in-progress page. uploadFolder() places a file
 * where the device's upload would land. The time-out test uses reflection to reach private fields
 * of CanonScanSession and of the Guava classes behind the host's event bus, so it depends on their
 * field names.
 */
package com.brarorex.device.web.canon;

import com.brarorex.device.web.canon.scan.CanonScanSession;
import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.service.ConfigManager;
import com.brarorex.server.standin.canon.CanonStandInPrinter;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Scanning on Canon device 1001: the pages from the scan list to the end of a scan (users leo and alice). */
class CanonScanTest extends CanonTestBase {

    private static String page(HttpClient client, String path, String form) {
        return follow(client, postForm(client, BASE + path, form)).body();
    }

    /**
     * Only ids starting with scan- match, and the first one on the page is used; a page without
     * one fails the test.
     */
    private static String jobId(String inProgressPage) {
        Matcher job = Pattern.compile("data-job-id=\"(scan-[^\"]+)\"").matcher(inProgressPage);
        assertTrue(job.find(), inProgressPage);
        return job.group(1);
    }

    private static HostData.ScanJobRecord hostJob(String jobId) {
        return hostData().scanJobs.get(jobId);
    }

    /** The job's folder in the WebDAV directory, with one scanned file in it. */
    private static Path uploadFolder(String jobId) throws Exception {
        // The folder is named after the job id and sits under the WebDAV root that the host
        // computes from its config.
        Path folder = Path.of(root().getBean(ExtDeviceAPI.class)
                .getScanRuntimeWebDavRootDirectory(root().getBean(ConfigManager.class)), jobId);
        Files.createDirectories(folder);
        // One small PDF-headed file is written, so the tests can later see that the whole folder
        // was removed.
        Files.writeString(folder.resolve("page-1.pdf"), "%PDF-1.4");
        return folder;
    }

    /** Leo starts a scan with "Scan to my email"; returns the scan-in-progress page. */
    private static String startEmailScan(HttpClient client) {
        // The scan list must offer action 1 before it is chosen; page 1 then gets a subject and
        // start.
        String list = follow(client, get(client, BASE + "scan-list")).body();
        assertTrue(list.contains("name=\"scan-action-id\" value=\"1\""), list);
        page(client, "scan-list", "scan-action-id=1");
        return page(client, "scan-action", "page=1&fields%5Bsubject%5D=Plans&start=");
    }

    @Test
    void tableOptionSettingsPromptAddPageAndSend() {
        HttpClient client = loggedInAs("leo");
        // Action 2 has a project field whose value is chosen from a table of options.
        assertTrue(page(client, "scan-list", "scan-action-id=2").contains("name=\"field-id\" value=\"project\""));
        assertTrue(page(client, "scan-action", "page=1&field-id=project").contains("Annual report"));
        // Choosing P-200 from the table fills the field, and the page then shows P-200.
        assertTrue(page(client, "scan-table-option", "field-id=project&value=P-200&display-value=P-200").contains(">P-200<"));
        page(client, "scan-action", "page=1&next=");
        // settings= on page 2 opens the scan settings instead of starting the scan.
        assertTrue(page(client, "scan-action", "page=2&fields%5Bfilename%5D=report&settings=").contains("name=\"dpi\""));
        // Starts with forceScanPrompt on and 300 dpi; the in-progress page must then report job
        // building enabled and the dpi.
        String progress = page(client, "scan-settings",
                "page=2&duplexMode=DISABLED&dpi=300&forceScanPrompt=true&_forceScanPrompt=on&start=");
        String jobId = jobId(progress);
        assertTrue(progress.contains("data-job-building-enabled=\"true\"") && progress.contains("data-dpi=\"300\""), progress);
        // The prompt reports the count passed in scans-completed.
        assertTrue(get(client, BASE + "scan-prompt?scans-completed=1").body().contains("1 page(s) scanned."));
        assertTrue(page(client, "scan-add-page", "").contains("id=\"scan-job\""));
        assertTrue(page(client, "scan-send", "").contains("The scan is complete."));
        assertNull(hostJob(jobId).completeReason, "the device's upload completes the job, not the page");
        // The values entered on both pages are kept on the host job.
        assertEquals("P-200", hostJob(jobId).fields.get("project"));
        assertEquals("report", hostJob(jobId).fields.get("filename"));
    }

    @Test
    void faxFromPhonebookAndManualEntryThenStop() {
        HttpClient client = loggedInAs("alice");
        page(client, "scan-list", "scan-action-id=3");
        // Fax action 3 offers a phonebook listing.
        assertTrue(get(client, BASE + "scan-phonebook").body().contains("Dana Diaz +1 555 0100"));
        // One number is chosen from the phonebook and a second is typed on the manual-entry page;
        // the host job's fax-number field must hold both.
        page(client, "scan-phonebook", "fax-number=%2B1+555+0100&fax-recipient=Dana+Diaz&fax-company=Acme+Supplies");
        assertTrue(get(client, BASE + "scan-manual-entry").body().contains("id=\"manual-entry-form\""));
        page(client, "scan-manual-entry", "page=1&fields%5Btype-field.fax-number%5D=%2B1+555+0200&fields%5Btype-field.fax-recipient%5D=Zoe");
        String jobId = jobId(page(client, "scan-action", "page=1&start="));
        String numbers = hostJob(jobId).fields.get("type-field.fax-number");
        assertTrue(numbers.contains("+1 555 0100") && numbers.contains("+1 555 0200"), numbers);
        // scan-stop cancels the job, and the host marks it CANCELLED.
        assertTrue(follow(client, get(client, BASE + "scan-stop")).body().contains("The scan was cancelled."));
        assertEquals(CompleteReason.CANCELLED, hostJob(jobId).completeReason);
    }

    @Test
    void failedScan() throws Exception {
        HttpClient client = loggedInAs("leo");
        String jobId = jobId(startEmailScan(client));
        Path folder = uploadFolder(jobId);
        // The device reports a paper jam through the scan-failed page, which shows the matching
        // message.
        String action = follow(client, get(client, BASE + "canon-scan-failed?errorMessage=PAPER_JAM")).body();
        assertTrue(action.contains("The paper jammed."), action);
        // CanonStandInPrinter.scanFailed reports the failure to the host, which ends the job with
        // ERROR and removes its upload folder.
        assertEquals(202, CanonStandInPrinter.scanFailed(url(""), 1001, jobId, "leo"));
        assertEquals(CompleteReason.ERROR, hostJob(jobId).completeReason);
        assertFalse(Files.exists(folder));
    }

    @Test
    void sessionTimeOutRemovesTheUploads() throws Exception {
        String jobId = jobId(startEmailScan(loggedInAs("leo")));
        Path folder = uploadFolder(jobId);
        // The session is found among the bus listeners by its private job id.
        CanonScanSession session = sessionOf(jobId);
        // The session's timer runs its task (the class's one anonymous class) an hour after the
        // start; the test runs that task now.
        Constructor<?> timeout = Class.forName(CanonScanSession.class.getName() + "$1")
                .getDeclaredConstructor(CanonScanSession.class);
        // The anonymous class's constructor takes the enclosing session as its one argument, and
        // setAccessible lets the test call it.
        timeout.setAccessible(true);
        ((Runnable) timeout.newInstance(session)).run();
        // Running the time-out task must delete the upload folder and unregister the session from
        // the bus.
        assertFalse(Files.exists(folder));
        assertTrue(busListeners().stream().noneMatch(s -> s == session));
    }

    /**
     * Compares each session's private serverJobId with the given id using equals, and throws
     * AssertionError when no listener is a session for that job.
     */
    private static CanonScanSession sessionOf(String jobId) throws Exception {
        Field serverJobId = CanonScanSession.class.getDeclaredField("serverJobId");
        serverJobId.setAccessible(true);
        for (Object s : busListeners()) {
            if (s instanceof CanonScanSession session && jobId.equals(serverJobId.get(session))) {
                return session;
            }
        }
        throw new AssertionError("No scan session of " + jobId);
    }

    /** The listeners registered on the host's event bus (read from the Guava bus it hands on to). */
    @SuppressWarnings("unchecked")
    private static Collection<Object> busListeners() throws Exception {
        // Reads the host bus's private bus field, then that Guava bus's subscribers registry, then
        // the registry's own subscribers map from event type to subscribers.
        Object bus = read(root().getBean(EventBus.class), EventBus.class, "bus");
        Object registry = read(bus, com.google.common.eventbus.EventBus.class, "subscribers");
        Map<?, ? extends Collection<?>> byType = (Map<?, ? extends Collection<?>>) read(registry, registry.getClass(), "subscribers");
        Class<?> subscriber = Class.forName("com.google.common.eventbus.Subscriber");
        List<Object> targets = new ArrayList<>();
        for (Collection<?> subscribers : byType.values()) {
            for (Object s : subscribers) {
                // Each Subscriber's target is the registered object; an object registered for
                // several event types appears once per type, so the list can hold repeats.
                targets.add(read(s, subscriber, "target"));
            }
        }
        return targets;
    }

    private static Object read(Object target, Class<?> type, String field) throws Exception {
        // getDeclaredField looks only in the given class and not in its superclasses, so callers
        // must name the class that declares the field.
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }
}
