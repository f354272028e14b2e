/*
 * Connects to a device's XCP plugin management SOAP endpoint through the shared base client. One
 * service object is created when the class loads, from a bundled WSDL, and is given the shared
 * handler resolver. Every instance then requests a port from it, aimed at HTTPS port 443 with
 * credentials.
 */
package com.brarorex.device.web.fujixerox.soap.service;

import javax.xml.namespace.QName;

import jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.XCPPluginManagement;
import jp.co.fujixerox._2011._01.ssm.management.xcp.wsdl.XCPPluginPortType;

public class FujiXeroxSoapXCPPluginService extends FujiXeroxSoapService<XCPPluginPortType> {


        private static final XCPPluginManagement service;
        static {
            service = new XCPPluginManagement(
                    XCPPluginManagement.class.getResource("/jp/co/fujixerox/WSDL/XCPPlugin.wsdl"),
                    new QName("http://www.fujixerox.co.jp/2011/01/ssm/management/xcp/wsdl", "XCPPluginManagement")
            );
            service.setHandlerResolver(HANDLER_RESOLVER);
        }

        /**
         * No addressing feature is passed here, so the port keeps the runtime's default
         * WS-Addressing setting.
         */
        public FujiXeroxSoapXCPPluginService(String hostname, String username, String password) {
            super(
                    service.getXCPPluginManagementPort(),
                    getPortUri("https", hostname, 443, "/ssm/Management/XCPPlugin"),
                    username,
                    password
            );
        }
}
