/*
 * Builds the UserPrincipal for a user on a device. Its limits come from ServiceLimitsFactory, and
 * its permissions are derived from those limits together with the user's colour-copy right. A
 * shared account is attached when one is given. The email address and home directory are copied
 * from the user's basic details only when the matching device options ask for personalised values.
 */
package com.brarorex.device.web.fujifilm.util;

import com.brarorex.device.web.fujifilm.model.ServiceLimits;
import com.brarorex.device.web.fujifilm.model.ServicePermissions;
import com.brarorex.device.web.fujifilm.model.UserPrincipal;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;

import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("FujiFilmUserPrincipalFactory")
public class UserPrincipalFactory
{
    private final ServiceLimitsFactory serviceLimitsFactory;
    private final ExtDeviceAPI extDeviceAPI;
    private final FujiFilmUtils fujiFilmUtils;

    @Autowired
    public UserPrincipalFactory (final ServiceLimitsFactory serviceLimitsFactory, final ExtDeviceAPI extDeviceAPI,
                                  final FujiFilmUtils fujiFilmUtils)
    {
        this.serviceLimitsFactory = serviceLimitsFactory;
        this.extDeviceAPI = extDeviceAPI;
        this.fujiFilmUtils = fujiFilmUtils;
    }

    @Transactional
    public UserPrincipal createUserPrincipal(final long deviceId, final String username, @Nullable final Long sharedAccountId, @Nullable final SharedAccount sharedAccount)
    {
        // The shared account id, which may be null, is passed on as the account id for the credit
        // and cost lookups.
        ServiceLimits limits = serviceLimitsFactory.generateServiceLimits(deviceId, username, sharedAccountId);
        ServicePermissions permissions = ServicePermissions.fromLimits(limits, extDeviceAPI.allowColorCopying(deviceId, username));

        UserPrincipal principal = new UserPrincipal(username, permissions, limits);

        // A null shared account leaves the principal without one; no setter is called.
        Optional.ofNullable(sharedAccount)
                .ifPresent(principal::setSharedAccount);

        final boolean isPersonalizedEmail = fujiFilmUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.EMAIL_PERSONALIZED_SENDER);
        final boolean isPersonalizedHomeDirectory = fujiFilmUtils.getDeviceConfigBoolean(deviceId, FujiFilmConfigOption.FB_HOME_DIRECTORY_PERSONALIZED);
        // The user-details lookup is skipped when neither option is on. If it returns null,
        // neither field is set.
        if(isPersonalizedEmail || isPersonalizedHomeDirectory) {
            Optional.ofNullable(extDeviceAPI.getBasicUserDetails(username))
                    .ifPresent(ud -> {
                        if(isPersonalizedEmail) {
                            principal.setEmailAddress(ud.getEmailAddress());
                        }
                        if(isPersonalizedHomeDirectory) {
                            principal.setHomeDirectory(ud.getHomeDirectory());
                        }
                    });
        }

        return principal;
    }
}
