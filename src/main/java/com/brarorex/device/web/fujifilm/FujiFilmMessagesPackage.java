/*
 * Empty marker bean, tagged with the FujiFilm qualifier, registered as a device messages package.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.device.web.resource.DeviceMessagesPackage;

import org.springframework.stereotype.Component;

@FujiFilm
@Component
public class FujiFilmMessagesPackage implements DeviceMessagesPackage {
}
