/*
 * Works out which user a device login names, from a typed user name, a card number or an identity
 * number. For the current user, it falls back to the user name held in the session's login
 * context.
 */
package com.brarorex.device.web.konica.service;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KMLoginService {

    private final static Logger logger =
            LoggerFactory.getLogger(KMLoginService.class);

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public KMLoginService(ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    // With Identity No. login the user is looked up by the identity number
    @Nullable
    public String getDeviceUsername(final long deviceId,
            final String cardNo,
            final String username,
            final String idNumber) {
        // Precedence is username, then cardNo, then idNumber; empty and null both count as
        // missing. For example, username "" and cardNo "123" looks up by card. The identity lookup
        // ignores deviceId.
        if (!StringUtils.isEmpty(username)) {
            return username;

        } else if (!StringUtils.isEmpty(cardNo)) {
            return extDeviceAPI.getUserWithCardNo(deviceId, cardNo);

        } else if (!StringUtils.isEmpty(idNumber)) {

            return extDeviceAPI.getUserWithIdentityNo(idNumber);

        } else {
            return null;
        }
    }

    @Nullable
    public String getCurrentUsername(@Nullable final String username,
            final DeviceSession deviceSession) {

        // The session is read only when username is null; an empty string is returned unchanged,
        // unlike in getDeviceUsername.
        return Optional.ofNullable(username)
                .orElseGet(
                        () -> deviceSession.getLoginContext()
                                .getUsername());
    }
}
