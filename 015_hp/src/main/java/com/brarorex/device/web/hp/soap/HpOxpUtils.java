/*
 * Reads an HP device's OXPd discovery tree and builds SOAP service proxies from it. It also builds
 * localized strings and turns OXPd faults into application errors. createDiscoveryTree fetches the
 * tree using the hostname, port and SSL flag from HpDeviceAdminDetails. Each create*Proxy method
 * passes that tree, with the hostname and admin password, to its own service factory and casts the
 * result. A missing service raises an exception in every proxy method except
 * createDeviceInfoProxy, which returns null. The static executeOxpdAction and oxpdResult wrappers
 * run SOAP calls and map any OXPdFaultException to an ApplicationException or hand it to a fault
 * handler.
 */
package com.brarorex.device.web.hp.soap;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.Messages;

import com.hp.www.oxpd.helpers.AccessoriesProxyFactory;
import com.hp.www.oxpd.helpers.AuthenticationProxyFactory;
import com.hp.www.oxpd.helpers.AuthorizationProxyFactory;
import com.hp.www.oxpd.helpers.CertificateManagementProxyFactory;
import com.hp.www.oxpd.helpers.DeviceInfoProxyFactory;
import com.hp.www.oxpd.helpers.DiscoveryTreeTranslator;
import com.hp.www.oxpd.helpers.IAccessoriesProxy;
import com.hp.www.oxpd.helpers.IAuthenticationProxy;
import com.hp.www.oxpd.helpers.IAuthorizationProxy;
import com.hp.www.oxpd.helpers.ICertificateManagementProxy;
import com.hp.www.oxpd.helpers.IDeviceInfoProxy;
import com.hp.www.oxpd.helpers.IQuotaProxy;
import com.hp.www.oxpd.helpers.IScanProxy;
import com.hp.www.oxpd.helpers.IStatisticsProxy;
import com.hp.www.oxpd.helpers.IUIConfigurationProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.oxpd.helpers.QuotaProxyFactory;
import com.hp.www.oxpd.helpers.ScanProxyFactory;
import com.hp.www.oxpd.helpers.ServiceNotFoundInDiscoveryTreeException;
import com.hp.www.oxpd.helpers.StatisticsProxyFactory;
import com.hp.www.oxpd.helpers.TranslatorException;
import com.hp.www.oxpd.helpers.UIConfigurationProxyFactory;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedString;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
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

/**
 * Apart from the static logger and constants, the class keeps no state, so the Spring-managed
 * instance carries nothing from one call to the next.
 */
@Hp
@Component
public class HpOxpUtils {

    /**
     * Static because the static fault-mapping wrappers below log through it as well as the
     * instance methods.
     */
    private static final Logger logger = LoggerFactory.getLogger(HpOxpUtils.class);
    public static final String JAX_WS_RI_SOAP12_BINDING = "http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/";

    /**
     * Locale tag given to English-only strings; it matches the first entry of
     * HP_SUPPORTED_LOCALES.
     */
    public static final String EN_US_LOCALE_CODE = "en-US";

    /**
     * Matched with contains(), so a fault message holding this text anywhere is treated as a
     * rejected login.
     */
    public static final String HTTP_401_MESSAGE = "Unauthorized:";

    /**
     * Casts the factory's generic proxy to the certificate interface. If the tree does not list
     * the service, the failure becomes a friendlier exception that names the missing resource type
     * and revision.
     */
    public ICertificateManagementProxy createCertificateManagementProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        CertificateManagementProxyFactory proxyFactory = new CertificateManagementProxyFactory();
        ICertificateManagementProxy proxy;
        try {
            proxy = (ICertificateManagementProxy) proxyFactory.CreateProxy(
                    discoveryTree,
                    adminDetails.getHostname(),
                    adminDetails.getAdminPassword()
                                            );
        } catch (ServiceNotFoundInDiscoveryTreeException ex) {
            // The result of Exceptions.friendlier is thrown, so the caller gets the rewritten
            // message and the original exception is passed along with it.
            throw Exceptions.friendlier(
                    ex,
                    "Failed to create certificate management proxy with resource " + ex.getResourceType()
                            + " and revision " + ex.getRevision()
                                       );

        }

        return proxy;
    }


    /**
     * Follows the same pattern as the certificate proxy: if the service is missing from the
     * discovery tree, the error names its resource type and revision.
     */
    public IAuthenticationProxy createAuthenticationProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {

        AuthenticationProxyFactory proxyFactory = new AuthenticationProxyFactory();
        IAuthenticationProxy proxy;

        try {
            proxy = (IAuthenticationProxy) proxyFactory.CreateProxy(
                    discoveryTree,
                    adminDetails.getHostname(),
                    adminDetails.getAdminPassword()
                                            );
        } catch (ServiceNotFoundInDiscoveryTreeException ex) {
            throw Exceptions.friendlier(
                    ex,
                    "Authentication service not found with resource "
                            + ex.getResourceType() + " and revision " + ex.getRevision()
                                       );
        }

        return proxy;
    }
    /**
     * Unlike the two methods above, a missing service is logged with its resource and revision and
     * then rethrown as a plain RuntimeException, with no friendlier message.
     */
    public IAuthorizationProxy createAuthorizationProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {

        AuthorizationProxyFactory proxyFactory = new AuthorizationProxyFactory();
        IAuthorizationProxy proxy;

        try {
            proxy = (IAuthorizationProxy) proxyFactory.CreateProxy(
                    discoveryTree,
                    adminDetails.getHostname(),
                    adminDetails.getAdminPassword()
                                            );
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("Authorization service not found, resource={}, revision={}",
                    e.getResourceType(), e.getRevision(), e);
            // Wrapping keeps the discovery exception as the cause, so its resource details stay in
            // the stack trace.
            throw new RuntimeException(e);
        }

        return proxy;
    }

    /**
     * Builds the scan proxy; if the service is missing, it logs the details and throws a
     * RuntimeException like the authorization proxy.
     */
    public IScanProxy createScanProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        ScanProxyFactory proxyFactory = new ScanProxyFactory();
        IScanProxy proxy;

        try {
            proxy = (IScanProxy) proxyFactory.CreateProxy(
                    discoveryTree,
                    adminDetails.getHostname(),
                    adminDetails.getAdminPassword()
                                            );
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("Scan service not found, resource={}, revision={}",
                    e.getResourceType(), e.getRevision(), e);
            throw new RuntimeException(e);
        }

        return proxy;
    }

    /**
     * Builds the UI configuration proxy; a missing service is handled the same way as for the scan
     * proxy.
     */
    public IUIConfigurationProxy createUiConfigProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        UIConfigurationProxyFactory proxyFactory = new UIConfigurationProxyFactory();
        IUIConfigurationProxy proxy;

        try {
            proxy = (IUIConfigurationProxy) proxyFactory.CreateProxy(
                    discoveryTree,
                    adminDetails.getHostname(),
                    adminDetails.getAdminPassword()
                                            );
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("UI config service not found, resource={}, revision={}",
                    e.getResourceType(), e.getRevision(), e);
            throw new RuntimeException(e);
        }

        return proxy;
    }

    /**
     * Builds the accessories proxy, and rethrows a missing service as a RuntimeException after
     * logging it.
     */
    public IAccessoriesProxy createAccessoriesProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        AccessoriesProxyFactory proxyFactory = new AccessoriesProxyFactory();
        IAccessoriesProxy proxy;

        try {
            proxy = (IAccessoriesProxy) proxyFactory.CreateProxy(
                    discoveryTree,
                    adminDetails.getHostname(),
                    adminDetails.getAdminPassword()
                                            );
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("Accessories service not found, resource={}, revision={}",
                    e.getResourceType(), e.getRevision(), e);
            throw new RuntimeException(e);
        }

        return proxy;
    }

    /**
     * Builds the quota proxy; if the service is absent it logs and then fails with a
     * RuntimeException.
     */
    public IQuotaProxy createQuotaProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        QuotaProxyFactory proxyFactory = new QuotaProxyFactory();
        IQuotaProxy proxy;

        try {
            proxy = (IQuotaProxy) proxyFactory.CreateProxy(
                    discoveryTree,
                    adminDetails.getHostname(),
                    adminDetails.getAdminPassword()
                                            );
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("Quota service not found, resource={}, revision={}",
                    e.getResourceType(), e.getRevision(), e);
            throw new RuntimeException(e);
        }

        return proxy;
    }

    /**
     * Builds the statistics proxy; if the service is not in the tree it logs and then fails with a
     * RuntimeException.
     */
    public IStatisticsProxy createStatisticsProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        StatisticsProxyFactory proxyFactory = new StatisticsProxyFactory();
        IStatisticsProxy proxy;

        try {
            proxy = (IStatisticsProxy) proxyFactory.CreateProxy(
                    discoveryTree,
                    adminDetails.getHostname(),
                    adminDetails.getAdminPassword()
                                            );
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("Statistics service not found, resource={}, revision={}",
                    e.getResourceType(), e.getRevision(), e);
            throw new RuntimeException(e);
        }

        return proxy;
    }

    /**
     * The only proxy method that tolerates a missing service: it returns null instead of throwing,
     * so callers must check the result before using it.
     */
    public IDeviceInfoProxy createDeviceInfoProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        DeviceInfoProxyFactory proxyFactory = new DeviceInfoProxyFactory();

        try {
            return (IDeviceInfoProxy) proxyFactory.CreateProxy(
                    discoveryTree,
                    adminDetails.getHostname(),
                    adminDetails.getAdminPassword()
                                           );
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("DeviceInfo service not found, resource={}, revision={}",
                    e.getResourceType(), e.getRevision(), e);
            // Records the device id, so the log shows which device lacked the service while the
            // call goes on.
            logger.debug("Not throwing exception even though DeviceInfo "
                    + "service not found for device: {}", adminDetails.getDeviceId());
            return null;
        }
    }

    /**
     * With forceSsl set, it calls the translator's hostname-only overload and ignores the
     * configured port and useSsl flag. Otherwise it uses all three values from adminDetails.
     */
    public OXPdDiscoveryTree createDiscoveryTree(HpDeviceAdminDetails adminDetails,
                                                 boolean forceSsl)
            throws UnknownHostException, ConnectException {
        try {
            if (forceSsl) {
                return DiscoveryTreeTranslator.GetOXPdDiscoveryTree(
                        adminDetails.getHostname());
            } else {
                // Uses the port and SSL setting stored for the device.
                return DiscoveryTreeTranslator.GetOXPdDiscoveryTree(
                        adminDetails.getHostname(),
                        adminDetails.getDiscoveryTreePort(),
                        adminDetails.isUseSsl());
            }
        } catch (TranslatorException tex) {
            logger.error("Error reading discovery tree, check device "
                    + "IP and port: {}", tex.toString(), tex);
            // Unwraps the translator's cause, so callers can tell an unresolvable host from a
            // refused connection through the two declared checked exceptions. Any other cause is
            // wrapped in a RuntimeException.
            if (tex.getCause() instanceof UnknownHostException) {
                throw (UnknownHostException) tex.getCause();
            } else if (tex.getCause() instanceof ConnectException) {
                throw (ConnectException) tex.getCause();
            } else {
                throw new RuntimeException(tex);
            }
        } catch (NullPointerException ex) {
            // A NullPointerException raised while reading the tree is treated as "no tree here"
            // and becomes a ConnectException, so callers handle it like an unreachable endpoint.
            // Unlike the branch above, only its text is logged, with no stack trace.
            logger.error("Error reading discovery tree, check device "
                    + "IP and port: {}", ex.toString());
            throw new ConnectException("No discovery tree at this endpoint");
        }
    }

    /**
     * Uses the device's configured port and SSL flag and never forces SSL.
     */
    public OXPdDiscoveryTree createDiscoveryTree(HpDeviceAdminDetails adminDetails)
            throws UnknownHostException, ConnectException {
        return createDiscoveryTree(adminDetails, false);
    }

    /**
     * Looks up messageKey once for each supported locale tag and returns the entries in list
     * order. By default that is 28 entries. A maxLength of -1 means no limit. Example: with
     * maxLength 10, "Swipe your card" (15 characters) is cut to "Swipe your".
     */
    public LocalizedStrings createLocalizedStrings(
            Class<?> clazz,
            String messageKey,
            int maxLength) {
        List<LocalizedString> localizedStrings = new ArrayList<>();

        for (String supportedLocale : getHpSupportedLocales()) {
            // Each tag must contain a hyphen, since index 1 is read without a check. For example,
            // "zh-TW" splits into language "zh" and country "TW", while the entry keeps the full
            // tag.
            String[] locale = supportedLocale.split("-");

            String localisedString = getLocalisedString(
                            clazz,
                            new Locale(locale[0], locale[1]),
                            messageKey);

            // Only -1 turns the limit off. A maxLength of 0 gives empty strings, and any other
            // negative value passes the length check and then fails in substring.
            if (maxLength != -1 && localisedString.length() > maxLength) {
                localizedStrings.add(new LocalizedString(
                        supportedLocale, localisedString.substring(0, maxLength)));
            } else {
                localizedStrings
                        .add(new LocalizedString(supportedLocale, localisedString));
            }
        }

        return new LocalizedStrings(localizedStrings);
    }

    /**
     * Package-private and non-final, so it can be overridden within the package to change which
     * locales createLocalizedStrings produces.
     */
    List<String> getHpSupportedLocales() {
        return HP_SUPPORTED_LOCALES;
    }

    /**
     * Package-private and non-final, like getHpSupportedLocales, so the message lookup can be
     * replaced within the package. By default it delegates to Messages with the class, locale and
     * key.
     */
    String getLocalisedString(Class<?> clazz, Locale locale, String messageKey) {

        return Messages.getString(clazz, locale, messageKey);
    }


    /**
     * Same as the three-argument form with no length limit.
     */
    public LocalizedStrings createLocalizedStrings(Class<?> clazz, String messageKey) {
        return createLocalizedStrings(clazz, messageKey, -1);
    }

    // TODO: This should be removed and the createLocalizedStrings() method should
    // TODO: support specifying which locale. Any non-english locale in
    // createLocalizedStrings() should come from translated message property files
    public LocalizedStrings createEnglishOnlyLocalizedString(String message) {
        // Builds a single en-US entry and uses the message text as given, with no bundle lookup or
        // truncation.
        List<LocalizedString> localizedStrings = new ArrayList<>();
        localizedStrings.add(new LocalizedString(EN_US_LOCALE_CODE, message));
        return new LocalizedStrings(localizedStrings);
    }

    // From device bindings, determine which binding PaperCut should use, preferably
    // ones most appropriate to device (e.g. for SOAP interfaces choose SOAP_12 over
    // PLAIN when both are supported by device)
    public Binding getPreferredBinding(Binding[] supportedBindings) {
        // To determine what the binding should be, check if SOAP1.2 is supported,
        // if so go with it. If not just use PLAIN, the alternative.
        if (Arrays.asList(supportedBindings).contains(Binding.SOAP_12)) {
            return Binding.SOAP_12;
        } else {
            // PLAIN is the fallback even when the device does not list it, so an empty array also
            // yields PLAIN.
            return Binding.PLAIN;
        }
    }

    /**
     * @param appExceptionMessage - The message to be used on the ApplicationException
     * @param action - The method or block of code to run that interacts with SOAP interface
     * @throws ApplicationException - The exception that may be thrown as a result of running the action
     */
    public static void executeOxpdAction(
            String appExceptionMessage,
            HpOxpAction action) throws ApplicationException {
        // Only OXPdFaultException is translated; any other exception from the action propagates
        // unchanged. The fault is logged at debug level first, so the original stays visible even
        // after it is rewritten.
        try {
            action.run();
        } catch (OXPdFaultException ex) {
            logger.debug(appExceptionMessage, ex);
            // The 401 check comes before the fault-reason branch, so a rejected login always
            // surfaces as a LoginException inside an ApplicationException, whatever reason the
            // device gave. If the fault has a reason instead, it is appended: "Failed to set
            // quota." with reason "Invalid" becomes "Failed to set quota. Reason: Invalid".
            if (ex.getMessage() != null
                    && ex.getMessage().contains(HTTP_401_MESSAGE)) {
                throw new ApplicationException(
                        new LoginException("Incorrect username/password"));
            } else if (ex.getFaultReason() != null) {
                throw Exceptions.friendlier(
                        ex,
                        appExceptionMessage + " Reason: " + ex.getFaultReason());
            } else {
                throw Exceptions.friendlier(ex, appExceptionMessage);
            }
        }
    }

    /**
     * Declares no ApplicationException; the handler decides the outcome. Faults already of the
     * custom type go to it unchanged, while raw OXPdFaultException is wrapped first, so the
     * handler only ever receives OxpdFaultExceptionCustom.
     */
    public static void executeOxpdAction(
            HpOxpAction action, HpOxpFaultHandler faultHandler) {
        try {
            action.run();
        } catch (OxpdFaultExceptionCustom custom) {
            faultHandler.handle(custom);
        } catch (OXPdFaultException ex) {
            faultHandler.handle(new OxpdFaultExceptionCustom(ex));
        }
    }

    /**
     * @param appExceptionMessage - The message to be used on the ApplicationException
     * @param supplier - The method or block of code that interacts with SOAP interface and returns something
     * @throws ApplicationException - The exception that may be thrown as a result of running the action
     */
    public static <T> T oxpdResult(
            String appExceptionMessage,
            HpOxpSupplier<T> supplier) throws ApplicationException {
        // Value-returning form of executeOxpdAction. Unlike that method, it has no 401 detection
        // and does not append the fault reason: every OXPdFaultException becomes a friendlier
        // exception carrying just the given message.
        try {
            return supplier.get();
        } catch (OXPdFaultException ex) {
            logger.debug(appExceptionMessage, ex);
            throw Exceptions.friendlier(ex, appExceptionMessage);
        }
    }


    /**
     * Every tag is a language code, a hyphen and a country code, which createLocalizedStrings
     * needs when it splits the tag. Arrays.asList gives a fixed-size list, so adding or removing
     * entries at runtime throws UnsupportedOperationException.
     */
    public static final List<String> HP_SUPPORTED_LOCALES = Arrays.asList(
            "en-US",
            "ca-ES",
            "cs-CZ",
            "da-DK",
            "de-DE",
            "el-GR",
            "es-ES",
            "fi-FI",
            "fr-FR",
            "hr-HR",
            "hu-HU",
            "id-ID",
            "it-IT",
            "ja-JP",
            "ko-KR",
            "nl-NL",
            "nn-NO",
            "pl-PL",
            "pt-PT",
            "ro-RO",
            "ru-RU",
            "sk-SK",
            "sl-SI",
            "sv-SE",
            "th-TH",
            "tr-TR",
            "zh-CN",
            "zh-TW");
}
