package com.brarorex.device.web.hp;

import com.brarorex.device.web.resource.DeviceMessagesPackage;

import org.springframework.stereotype.Component;

/**
 * HP messages package
 */
@Hp
@Component
public class HpMessagesPackage implements DeviceMessagesPackage { }
