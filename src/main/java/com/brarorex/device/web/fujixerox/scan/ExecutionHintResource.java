/*
 * Maps each execution hint resource to a slash-separated path string returned by value(), e.g.
 * DistributeHttpEwb gives "Distribute/HTTP/EWB".
 */
package com.brarorex.device.web.fujixerox.scan;

public enum ExecutionHintResource
{
    AcquireScannerBW("Acquire/Scanner/BW"),
    AcquireScannerColor("Acquire/Scanner/Color"),
    AcquireScannerMultiLayers("Acquire/Scanner/MultiLayers"),
    DistributeFileTransfer("Distribute/FileTransfer"),
    DistributeHttpEwb("Distribute/HTTP/EWB"),
    InvokeWebServiceAttachment("Invoke/WebService/Attachment");

    private final String resource;

    ExecutionHintResource(final String resource)
    {
        this.resource = resource;
    }

    public String value()
    {
        return resource;
    }
}
