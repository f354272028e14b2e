/*
 * Creates a client for the device's job log SOAP service over HTTPS. A single JobLogManagement,
 * built from the bundled JobLog WSDL and given HANDLER_RESOLVER when the class loads, hands each
 * instance a port that the base constructor points at the JobLog management path on the given
 * host.
 */
package com.brarorex.device.web.fujifilm.soap.service;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.HTTPS_PORT;

import com.fujifilm.fb._2021._03.ssm.management.joblog.wsdl.JobLogManagement;
import com.fujifilm.fb._2021._03.ssm.management.joblog.wsdl.JobLogPortType;

import javax.xml.namespace.QName;

public class FujiFilmSoapJobLogService extends FujiFilmSoapService<JobLogPortType> {
    private static final JobLogManagement service = new JobLogManagement(JobLogPortType.class.getResource("/com/fujifilm/fb/WSDL/JobLog.wsdl"), new QName("http://www.fujifilm.com/fb/2021/03/ssm/management/jobLog/wsdl", "JobLogManagement"));

    static {
        service.setHandlerResolver(HANDLER_RESOLVER);
    }

    public FujiFilmSoapJobLogService(final String hostname, final String username, final String password) {
        super(service.getJobLogManagementPort(), getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/JobLog"), username, password);
    }
}
