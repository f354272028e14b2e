/*
 * Empty Spring bean exposing a DeviceMessagesPackage under the @Ricoh qualifier.
 */
package com.brarorex.device.web.ricoh;

import com.brarorex.device.web.resource.DeviceMessagesPackage;

import org.springframework.stereotype.Component;

@Ricoh
@Component
public class RicohMessagesPackage implements DeviceMessagesPackage {

}
