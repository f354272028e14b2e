/*
 * Client for the device's XCP plugin management endpoint over HTTPS at /ssm/Management/XCPPlugin,
 * always with credentials. One generated service, loaded from the bundled WSDL and given the
 * shared handler resolver in a static initializer, supplies the port for each instance.
 */
package com.brarorex.device.web.fujifilm.soap.service;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.HTTPS_PORT;

import com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.XCPPluginManagement;
import com.fujifilm.fb._2021._04.ssm.management.xcp.wsdl.XCPPluginPortType;

import javax.xml.namespace.QName;

public class FujiFilmSoapXCPPluginService extends FujiFilmSoapService<XCPPluginPortType> {
    private static final XCPPluginManagement service = new XCPPluginManagement(XCPPluginManagement.class.getResource("/com/fujifilm/fb/WSDL/XCPPlugin.wsdl"), new QName("http://www.fujifilm.com/fb/2021/04/ssm/management/xcp/wsdl", "XCPPluginManagement"));

    static {
        service.setHandlerResolver(HANDLER_RESOLVER);
    }

    public FujiFilmSoapXCPPluginService(String hostname, String username, String password) {
        super(service.getXCPPluginManagementPort(), FujiFilmSoapService.getPortUri("https", hostname, HTTPS_PORT, "/ssm/Management/XCPPlugin"), username, password);
    }
}
