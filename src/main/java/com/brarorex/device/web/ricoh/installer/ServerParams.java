/*
 * Points the device's remote-config servlet at a server. It checks that the servlet is present
 * with a GET, then sends the server host, port, device id and certificate fingerprint as a form
 * POST. Both requests use the device's credentials.
 */
package com.brarorex.device.web.ricoh.installer;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerParams {

    private static final Logger logger = LoggerFactory.getLogger(ServerParams.class);
    private static final int MAX_RETRIES = 12;
    private final DeviceClient deviceClient;

    public ServerParams(DeviceClient deviceClient) {
        this.deviceClient = deviceClient;
    }

    /**
     * Any non-2xx status, or any IOException, is reported as false.
     */
    public boolean checkIfServletPresent() {
        try {
            return deviceClient.getRequest(PathPatterns.DEVICE_SERVER_ENDPOINT)
                    .withDeviceCreds()
                    .execute(Response::isSuccessful);
        } catch (IOException e) {
            logger.error("failed to check if servlet is present", e);
            return false;
        }
    }

    /**
     * The fingerprint comes from the server key store's certificate chain. This uses
     * DeviceClient.execute rather than executeWithRetries, and a null result counts as failure.
     */
    public boolean updateServerParams(String serverIp, String port, String deviceId) throws Exception {
        var certificateChain = biz.papercut.pcng.server.ServerKeyStore.getCertificates();
        var fingerPrint = com.brarorex.device.web.ricoh.CertificateFingerprintExtractor.getTopLevelFingerPrint(certificateChain);
        var formBody = new FormBody.Builder()
                .add("serverHostName", serverIp)
                .add("serverPort", port)
                .add("deviceId", deviceId)
                .add("certFingerprint", fingerPrint)
                .build();

        var result = DeviceClient.execute(() -> deviceClient.postRequest(PathPatterns.DEVICE_SERVER_ENDPOINT, formBody)
                .withDeviceCreds()
                .execute(DeviceClient.REQUEST_IS_SUCCESSFUL), "set server params");
        return result != null && result;
    }
}
