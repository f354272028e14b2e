/*
 * Registers the inherited SOAP addressing receiver as a Spring service bean, adding no behavior.
 */
package com.brarorex.device.web.hp.soap;

import com.hp.www.oxpd.helpers.Addressing2004SoapHandlerReceiver;

import org.springframework.stereotype.Service;

@Service
public class HpAddressingHandler extends Addressing2004SoapHandlerReceiver {

}
