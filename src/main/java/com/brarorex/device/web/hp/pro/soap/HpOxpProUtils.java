/*
 * Shared Spring helpers for talking to HP devices over OXPd. They create certificate management,
 * authentication and accessories proxies from a discovery tree plus the device hostname and admin
 * password. They read the discovery tree and map its failures to UnknownHostException or
 * ConnectException. They also build localized string sets over every supported HP locale with
 * optional truncation, and pick a SOAP binding. The two static executeOxpdAction overloads run a
 * device call and either turn its fault into an ApplicationException or hand it to a
 * caller-supplied handler.
 */
package com.brarorex.device.web.hp.pro.soap;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.Messages;

import com.hp.www.oxpdpro.helpers.AccessoriesProxyFactory;
import com.hp.www.oxpdpro.helpers.AuthenticationProxyFactory;
import com.hp.www.oxpdpro.helpers.CertificateManagementProxyFactory;
import com.hp.www.oxpdpro.helpers.DiscoveryTreeTranslator;
import com.hp.www.oxpdpro.helpers.IAccessoriesProxy;
import com.hp.www.oxpdpro.helpers.IAuthenticationProxy;
import com.hp.www.oxpdpro.helpers.ICertificateManagementProxy;
import com.hp.www.oxpdpro.helpers.OXPdFaultException;
import com.hp.www.oxpdpro.helpers.ServiceNotFoundInDiscoveryTreeException;
import com.hp.www.oxpdpro.helpers.TranslatorException;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedString;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.soap.HpOxpUtils;
import com.brarorex.server.lang.Exceptions;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Hp
@Component
public class HpOxpProUtils {
    private static final Logger logger = LoggerFactory.getLogger(HpOxpProUtils.class);

    public ICertificateManagementProxy createCertificateManagementProxy(OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        CertificateManagementProxyFactory proxyFactory = new CertificateManagementProxyFactory();
        try {
            ICertificateManagementProxy proxy = (ICertificateManagementProxy)
                    proxyFactory.CreateProxy(discoveryTree,
                            adminDetails.getHostname(), adminDetails.getAdminPassword());
            return proxy;
        } catch (ServiceNotFoundInDiscoveryTreeException ex) {
            // A discovery tree that does not offer the service becomes a friendlier exception
            // naming the missing resource type and revision.
            throw Exceptions.friendlier(ex,"Failed to create certificate management proxy with resource " + ex.getResourceType() + " and revision " + ex.getRevision());
        }
    }

    public IAuthenticationProxy createAuthenticationProxy(final OXPdDiscoveryTree discoveryTree, final HpDeviceAdminDetails adminDetails)
    {
        AuthenticationProxyFactory proxyFactory = new AuthenticationProxyFactory();
        try {
            IAuthenticationProxy proxy = (IAuthenticationProxy)
                    proxyFactory.CreateProxy(discoveryTree, adminDetails.getHostname(), adminDetails.getAdminPassword());
            return proxy;

        } catch (ServiceNotFoundInDiscoveryTreeException ex) {
            throw Exceptions.friendlier(ex, "Authentication service not found with resource " + ex.getResourceType() + " and revision " + ex.getRevision());
        }
    }

    public IAccessoriesProxy createAccessoriesProxy(final OXPdDiscoveryTree discoveryTree, final HpDeviceAdminDetails adminDetails)
    {
        AccessoriesProxyFactory proxyFactory = new AccessoriesProxyFactory();
        try {
            IAccessoriesProxy proxy = (IAccessoriesProxy)
                    proxyFactory.CreateProxy(discoveryTree, adminDetails.getHostname(), adminDetails.getAdminPassword());

            return proxy;

        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("Accessories service not found, resource={}, revision={}", e.getResourceType(), e.getRevision(),e);
            // Unlike the other two factories, a missing accessories service is logged and wrapped
            // in a plain RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public OXPdDiscoveryTree createDiscoveryTree(final HpDeviceAdminDetails adminDetails, final boolean forceSsl) throws UnknownHostException, ConnectException {
        try {
            if (forceSsl) {
                // With forceSsl the configured port and SSL flag are ignored; only the hostname is
                // passed to the translator.
                return DiscoveryTreeTranslator.GetOXPdDiscoveryTree(adminDetails.getHostname());
            }
            return DiscoveryTreeTranslator.
                    GetOXPdDiscoveryTree(adminDetails.getHostname(),
                            adminDetails.getDiscoveryTreePort(),
                            adminDetails.isUseSsl());


        } catch (TranslatorException tex) {
            logger.error("Error reading discovery tree, check device IP and port: {}", tex, tex);
            // The cause is unwrapped so callers can tell an unresolvable hostname from a refused
            // connection; any other cause becomes a RuntimeException.
            if (tex.getCause() instanceof UnknownHostException) {
                throw (UnknownHostException)tex.getCause();
            }
            else if (tex.getCause() instanceof ConnectException) {
                throw (ConnectException)tex.getCause();
            }
            throw new RuntimeException(tex);
        }
        catch(NullPointerException connectedButNotDiscoveryTree)
        {
            // A NullPointerException here is taken to mean that the endpoint answered but served
            // no discovery tree, and it is reported as a ConnectException.
            logger.error("Error reading discovery tree, check device IP and port: {}", connectedButNotDiscoveryTree.toString());
            throw new ConnectException("No discovery tree at this endpoint");
        }
    }

    public OXPdDiscoveryTree createDiscoveryTree(final HpDeviceAdminDetails adminDetails) throws UnknownHostException, ConnectException {
        return createDiscoveryTree(adminDetails, false);
    }

    public LocalizedStrings createLocalizedStrings(final Class<?> clazz, final String messageKey, final int maxLength) {
        List<LocalizedString> localizedStrings = new ArrayList<>();

        for (String supportedLocale: getHpSupportedLocales()) {
            // Each locale must have the form "language-COUNTRY": "en-US" gives new Locale("en",
            // "US"), and a tag without a hyphen would throw ArrayIndexOutOfBoundsException.
            String[] parts = supportedLocale.split("-");
            final String localisedString = getLocalisedString(clazz,new Locale(parts[0], parts[1]), messageKey);

            // A maxLength of -1 disables truncation; with a maxLength of 5, "Welcome" is stored as
            // "Welco", counting UTF-16 chars.
            if (maxLength != -1 && localisedString.length() > maxLength) {
              localizedStrings.add(new LocalizedString(supportedLocale, localisedString.substring(0, maxLength)));
            } else {
              localizedStrings.add(new LocalizedString(supportedLocale, localisedString));
            }
        }

        return new LocalizedStrings(localizedStrings);
    }

    public LocalizedStrings createLocalizedStrings(final Class<?> clazz, final String messageKey) {
        return createLocalizedStrings(clazz, messageKey,-1);
    }

    public LocalizedStrings createEnglishOnlyLocalizedString(final String message) {
        List<LocalizedString> localizedStrings = new ArrayList<>();
        // One en-US entry is built, whatever the device or server locale.
        localizedStrings.add(new LocalizedString("en-US", message));
        return new LocalizedStrings(localizedStrings);
    }

    public Binding getPreferredBinding(final Binding[] supportedBindings) {
        // SOAP_12 wins when offered; otherwise PLAIN is returned even if it is not in the array,
        // and an empty array also gives PLAIN.
        return Arrays.asList(supportedBindings).contains(Binding.SOAP_12) ? Binding.SOAP_12 : Binding.PLAIN;
    }

    /**
     * Perform the given OXPd action, catch and log any {@link OXPdFaultException} which is thrown, and throw a
     * friendlier  {@link ApplicationException} from it.
     *
     * @param appExceptionMessage the message to use for the {@link ApplicationException} that is thrown
     * @param action the OXPd action to perform
     */
    public static void executeOxpdAction(final String appExceptionMessage, final HpOxpProAction action) throws ApplicationException {
        try {
            action.run();
        } catch (OXPdFaultException ex) {
            logger.debug(appExceptionMessage, ex);
            // Checked in order: an "Unauthorized:" message becomes a login failure, then a
            // non-null fault reason is added to the message, and otherwise the message alone is
            // used.
            if (ex.getMessage() != null && ex.getMessage().contains("Unauthorized:")) {
                throw new ApplicationException(new LoginException("Incorrect username/password"));
            } else if (ex.getFaultReason() != null)
            {
                throw Exceptions.friendlier(ex, appExceptionMessage + " Reason: " + ex.getFaultReason());
            }
            throw Exceptions.friendlier(ex, appExceptionMessage);
        }
    }

    public static void executeOxpdAction(final HpOxpProAction action, HpOxpProFaultHandler faultHandler)
    {
        try {
            action.run();
        } catch (OxpdProFaultExceptionCustom custom)
        {
            // A fault that is already the custom type is passed on unchanged; if the handler
            // returns without throwing, the fault is swallowed and the method returns normally.
            faultHandler.handle(custom);
        }catch (OXPdFaultException ex){
           // Any other OXPd fault is wrapped, so the handler always receives the custom type with
           // its fault code, subcode and reason.
           faultHandler.handle(new OxpdProFaultExceptionCustom(ex));
        }
    }

    List<String> getHpSupportedLocales() {
        // createLocalizedStrings reaches the locale list and message lookup only through these two
        // package-private methods, so a subclass can replace either.
        return HpOxpUtils.HP_SUPPORTED_LOCALES;
    }

    String getLocalisedString(final Class<?> clazz,final Locale locale, final String messageKey) {
        return Messages.getString(clazz, locale, messageKey);
    }
}
