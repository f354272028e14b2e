/*
 * Creates a client for the device's job management SOAP service over HTTPS. Unlike the other
 * services, its shared JobManagement gets its own handler resolver, which adds a
 * SOAPActionMessageHandler and a payload logger that formats messages with an XSL stylesheet. Each
 * instance takes a new port that the base constructor binds to the Job management path on the
 * given host with the credentials.
 */
package com.brarorex.device.web.fujifilm.soap.service;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.HTTPS_PORT;

import com.fujifilm.fb._2021._03.ssm.management.job.wsdl.JobManagement;
import com.fujifilm.fb._2021._03.ssm.management.job.wsdl.JobPortType;
import com.google.common.collect.ImmutableList;
import com.brarorex.server.lang.ext.device.SOAPLogMessageHandler;

import jakarta.xml.ws.handler.HandlerResolver;

import javax.xml.namespace.QName;

/**
 * Job management SOAP service whose payloads are logged through an XSL stylesheet.
 */
public class FujiFilmSoapJobService extends FujiFilmSoapService<JobPortType> {

    private static final JobManagement service;
    private static final String PAYLOAD_LOGGER_STYLESHEET = "fb-job-list-soap-payload-stylesheet.xsl";
    /**
     * Each call of this resolver builds fresh handler instances and opens the stylesheet again;
     * the stylesheet name is resolved relative to this class's package.
     */
    public static final HandlerResolver JOB_SERVICE_HANDLER_RESOLVER = portInfo -> ImmutableList.of(
            new SOAPActionMessageHandler(),
            SOAPLogMessageHandler.payloadLogger(FujiFilmSoapJobService.class.getResourceAsStream(PAYLOAD_LOGGER_STYLESHEET))
    );

    static {
        // The resolver field is initialized before this block runs because static initializers
        // execute in textual order, so it is non-null when it is assigned.
        service = new JobManagement(JobPortType.class.getResource("/com/fujifilm/fb/WSDL/Job.wsdl"), new QName("http://www.fujifilm.com/fb/2021/03/ssm/management/job/wsdl", "JobManagement"));
        service.setHandlerResolver(JOB_SERVICE_HANDLER_RESOLVER);
    }

    public FujiFilmSoapJobService(final String hostname, final String username, final String password) {
        super(service.getJobManagementPort(), getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/Job"), username, password);
    }
}
