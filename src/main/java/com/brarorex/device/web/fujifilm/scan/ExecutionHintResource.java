/*
 * Execution hint resources: each constant maps to a slash-separated path, which value() returns.
 * name() still gives the constant's own name.
 */
package com.brarorex.device.web.fujifilm.scan;

public enum ExecutionHintResource {
    AcquireScannerBW("Acquire/Scanner/BW"),
    AcquireScannerColor("Acquire/Scanner/Color"),
    AcquireScannerMultiLayers("Acquire/Scanner/MultiLayers"),
    DistributeFileTransfer("Distribute/FileTransfer"),
    DistributeHttpEwb("Distribute/HTTP/EWB"),
    InvokeWebServiceAttachment("Invoke/WebService/Attachment");

    private final String resource;

    ExecutionHintResource(final String resource) {
        this.resource = resource;
    }

    /**
     * Returns the path, for example Distribute/HTTP/EWB for DistributeHttpEwb.
     */
    public String value() {
        return resource;
    }
}
