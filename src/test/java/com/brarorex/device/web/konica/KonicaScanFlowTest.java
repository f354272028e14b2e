/*
 * Tests scanning on device 1005, with the test acting as both the panel browser and the printer.
 * The first test logs a user in, picks the scan workflow, opens the scan application's session
 * over OpenAPI, chooses scan action 1 and reaches the progress page. It then reports the job
 * finished as the printer would, sends the scan from the prompt, and checks that the host's job
 * ended as SUCCESS with one uploaded file. The second test adds, for one user on this device, a
 * scan action with a field that has no value, checks that it can be selected, and removes it again
 * in finally.
 */
package com.brarorex.device.web.konica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.standin.konica.KonicaPrinters;
import com.brarorex.server.standin.konica.KonicaStandInPrinter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

class KonicaScanFlowTest extends KonicaTestSupport {

    private static final String BASE = "/device-web/konica/ioption/1005/";

    /**
     * Builds an OpenAPI call for the given operation from the scan application, type 8 version 3.4
     * under node PPCT1005, with the body placed after the registration; the SOAPAction header
     * repeats the operation name.
     */
    private static String soap(String operation, String body) {
        String envelope = """
                <s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" \
                xmlns:h="http://www.konicaminolta.com/Header/ExtOpenAPI" xmlns:k="http://www.konicaminolta.com/service/ExtOpenAPI">\
                <s:Header><h:DevReqHeader/></s:Header>\
                <s:Body><k:%1$s><FunctionVersion><ApplicationType>8</ApplicationType><Major>3</Major><Minor>4</Minor></FunctionVersion>\
                <ApplicationRegistration><Node>PPCT1005</Node></ApplicationRegistration>%2$s</k:%1$s></s:Body></s:Envelope>"""
                .formatted(operation, body);
        return send(client(), HttpRequest.newBuilder(URI.create(url("/OpenAPI/")))
                .header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"http://www.konicaminolta.com/service/ExtOpenAPI#" + operation + "\"")
                .POST(HttpRequest.BodyPublishers.ofString(envelope))).body();
    }

    @Test
    void scanRunsToCompletion() throws Exception {
        setUp(1005);
        HttpClient client = client();
        get(client, BASE + "start");
        postForm(client, BASE + "processLogin", "username=kora&password=kora-pw");
        postForm(client, BASE + "home/workflow", "workflow=SCAN");
        get(client, BASE + "authenticate");
        // the printer opens the browser scan application's session
        String session = soap("DevReqExtConnect", "").replaceAll("(?s).*<Session><ID>([^<]*)</ID>.*", "$1");
        postForm(client, BASE + "scanActions/select", "scan-action-id=1");
        get(client, BASE + "scanDetails");
        assertEquals(200, get(client, BASE + "scanProgress").statusCode());
        KonicaStandInPrinter printer = KonicaPrinters.at("127.0.0.1", 50003);
        // Gives the printer up to 5 seconds (20 polls of 250 ms) to record the scan job; the loop
        // ends without failing if none appears.
        for (int i = 0; i < 20 && printer.getScanJobs().isEmpty(); i++) {
            Thread.sleep(250);
        }
        // the printer scanned and reports the job complete; the panel is sent to the prompt
        soap("DevRptExtJobStatus", "<Session><ID>" + session
                + "</ID></Session><JobInformation><Configuration><Status>2</Status></Configuration></JobInformation>");
        waitForScreen(printer, "scanPrompt");
        postForm(client, BASE + "scanPrompt", "send=");
        waitForScreen(printer, "scanCompleted");
        // the file the printer uploaded is attached to the host's scan job
        HostData.ScanJobRecord job = HostData.current().scanJobs.values().stream()
                .filter(j -> j.deviceId == 1005 && j.username.equals("kora")).findFirst().orElseThrow();
        assertEquals(CompleteReason.SUCCESS, job.completeReason);
        assertEquals(1, HostData.current().scanJobFiles.getOrDefault(job.id, List.of()).size());
    }

    @Test
    void aScanActionWithAFieldWithoutValueCanBeChosen() throws Exception {
        setUp(1005);
        HostData data = HostData.current();
        HostData.ScanActionData action = new HostData.ScanActionData();
        action.id = 95;
        action.label = "Scan with a note";
        action.users.add("kora");
        // The new action shares action 1's settings object rather than building its own.
        action.settings = data.findScanAction(1).settings;
        HostData.PageData page = new HostData.PageData();
        page.title = "Note";
        HostData.FieldData note = new HostData.FieldData();
        note.id = "note";
        note.label = "Note";
        page.fields.add(note);
        action.pages.add(page);
        data.scanActions.add(action);
        // The action is added both to the host's actions and to the device's list; the finally
        // block takes both out so that later tests see the original data.
        data.findDevice(1005).scanActions.add(95L);
        try {
            HttpClient client = client();
            get(client, BASE + "start");
            postForm(client, BASE + "processLogin", "username=kora&password=kora-pw");
            postForm(client, BASE + "home/workflow", "workflow=SCAN");
            get(client, BASE + "authenticate");
            HttpResponse<String> chosen = postForm(client, BASE + "scanActions/select", "scan-action-id=95");
            // A 302 means the choice was accepted and the panel moved on; on failure the body is
            // shown as the message.
            assertEquals(302, chosen.statusCode(), chosen.body());
            postForm(client, BASE + "logout", "");
        } finally {
            data.findDevice(1005).scanActions.remove(95L);
            data.scanActions.remove(action);
        }
    }

    /**
     * Polls every 250 ms for up to 10 seconds until any recorded screen contains the page. It then
     * requires the latest screen to be that page, so an older visit to the page cannot satisfy the
     * check.
     */
    private static void waitForScreen(KonicaStandInPrinter printer, String page) throws InterruptedException {
        for (int i = 0; i < 40 && printer.getScreens().stream().noneMatch(s -> s.contains("/" + page)); i++) {
            Thread.sleep(250);
        }
        List<String> screens = printer.getScreens();
        assertTrue(screens.get(screens.size() - 1).contains("/" + page), screens.toString());
    }
}
