/* Stands in for the host application server: the status map a device app gets after a release. */
package com.brarorex.server.lang.ext.device.release;

import com.brarorex.server.lang.ext.device.JobReleaseResponse;

import java.util.HashMap;
import java.util.Map;

public final class PrintReleaseStatusDataCreator {

    private PrintReleaseStatusDataCreator() {
    }

    /** Keys status, statusMessage, jobsReleased; printerIds and printerStatus when printers stopped the release. */
    public static Map<String, Object> create(JobReleaseResponse response) {
        Map<String, Object> data = new HashMap<>();
        data.put("status", response.status.name());
        data.put("statusMessage", response.displayMessage);
        data.put("jobsReleased", response.jobsReleased);
        if (!response.printerIds.isEmpty()) {
            data.put("printerIds", response.printerIds);
            data.put("printerStatus", response.displayMessage);
        }
        return data;
    }
}
