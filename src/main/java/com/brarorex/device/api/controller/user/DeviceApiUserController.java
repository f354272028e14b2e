/*
 * Sets a user's default locale. A POST to /user/{username}/locale sends a JSON body whose "locale"
 * entry LocaleUtils parses into a Locale, which is then handed to
 * ExtDeviceAPI.setUserDefaultLocale. The reply is 200 on success and 400 when the entry is
 * missing, empty or not parseable.
 */
package com.brarorex.device.api.controller.user;

import biz.papercut.pcng.util.LocaleUtils;

import com.brarorex.device.api.controller.DeviceApiVersionOneOnlyRestController;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@DeviceApiVersionOneOnlyRestController
public class DeviceApiUserController {

  private final ExtDeviceAPI extDeviceApi;

  @Autowired
  public DeviceApiUserController(final ExtDeviceAPI extDeviceApi) {
    this.extDeviceApi = extDeviceApi;
  }

  @PostMapping("/user/{username}/locale")
  public ResponseEntity<Object> setUserDefaultLocale(@PathVariable String username,
                                                     @RequestBody Map<String, String> body) {
    // Only the "locale" key is read; any other keys in the body are ignored.
    String localeCode = body.get("locale");

    if (localeCode == null || localeCode.isEmpty()) {
      return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }

    Locale locale = LocaleUtils.getLocaleFromString(localeCode);
    // A null result is treated as an unrecognised code, so the request fails with 400 before the
    // user's locale is touched.
    if (locale == null) {
      return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
    }

    extDeviceApi.setUserDefaultLocale(username, locale);

    return new ResponseEntity<>(HttpStatus.OK);
  }

}
