/*
 * Builds OXPd service proxies for an HP device and wraps OXPd calls so their checked faults become
 * application errors or go to a handler. Callers first fetch the device's discovery tree with
 * createDiscoveryTree. They then pass that tree, with the same admin details, to a create*Proxy
 * method, which connects to the hostname using the admin password. A service missing from the tree
 * surfaces either as a friendlier exception or, after an error log, as a RuntimeException,
 * depending on the method. The static helpers accept the three functional interfaces of this
 * package, so lambdas calling OXPd proxies can throw OXPdFaultException and have it converted or
 * handled in one place. The only static field besides the logger is a constant, and the static
 * helpers can be called without the Spring bean.
 */
package com.brarorex.device.web.hp.soap;

import biz.papercut.pcng.util.ApplicationException;

import com.hp.www.oxpd.helpers.AccessoriesProxyFactory;
import com.hp.www.oxpd.helpers.AuthenticationProxyFactory;
import com.hp.www.oxpd.helpers.AuthorizationProxyFactory;
import com.hp.www.oxpd.helpers.CertificateManagementProxyFactory;
import com.hp.www.oxpd.helpers.DiscoveryTreeTranslator;
import com.hp.www.oxpd.helpers.IAccessoriesProxy;
import com.hp.www.oxpd.helpers.IAuthenticationProxy;
import com.hp.www.oxpd.helpers.IAuthorizationProxy;
import com.hp.www.oxpd.helpers.ICertificateManagementProxy;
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
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Hp
@Component
public class HpOxpdUtils {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpdUtils.class);

    public static final String JAX_WS_RI_SOAP12_BINDING = "http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/";

    /**
     * Builds a certificate-management proxy for the device at the admin details' hostname,
     * authenticating with its admin password. If the tree lacks the service, it throws
     * Exceptions.friendlier with the missing resource type and revision in the message, and
     * nothing is logged here.
     */
    public ICertificateManagementProxy createCertificateManagementProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        // A new factory is created on every call, so proxies never share factory state.
        CertificateManagementProxyFactory proxyFactory = new CertificateManagementProxyFactory();
        try {
            // CreateProxy's result is cast to the expected interface; a factory returning another
            // type would fail here with ClassCastException.
            ICertificateManagementProxy proxy
                    = (ICertificateManagementProxy) proxyFactory.CreateProxy(discoveryTree, adminDetails.getHostname(),
                            adminDetails.getAdminPassword());
            return proxy;
        } catch (ServiceNotFoundInDiscoveryTreeException ex) {
            throw Exceptions.friendlier(ex,
                    "Failed to create certificate management proxy with resource "
                    + ex.getResourceType()
                    + " and revision " + ex.getRevision());
        }
    }

    /**
     * Follows the same pattern as the certificate proxy: a missing authentication service becomes
     * a friendlier exception naming the resource type and revision.
     */
    public IAuthenticationProxy createAuthenticationProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        AuthenticationProxyFactory proxyFactory = new AuthenticationProxyFactory();
        try {
            IAuthenticationProxy proxy
                    = (IAuthenticationProxy) proxyFactory.CreateProxy(discoveryTree, adminDetails.getHostname(),
                            adminDetails.getAdminPassword());
            return proxy;
        } catch (ServiceNotFoundInDiscoveryTreeException ex) {
            throw Exceptions.friendlier(ex,
                    "Authentication service not found with resource "
                    + ex.getResourceType()
                    + " and revision " + ex.getRevision());
        }
    }

    /**
     * Unlike the two methods above, a missing service is logged at error level and rethrown
     * wrapped in a plain RuntimeException. The scan, UI config, accessories, quota and statistics
     * methods below have this same shape.
     */
    public IAuthorizationProxy createAuthorizationProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        AuthorizationProxyFactory proxyFactory = new AuthorizationProxyFactory();
        IAuthorizationProxy proxy;
        try {
            proxy
                    = (IAuthorizationProxy) proxyFactory.CreateProxy(discoveryTree, adminDetails.getHostname(),
                            adminDetails.getAdminPassword());
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            // There are two placeholders for three array entries, so SLF4J treats the trailing
            // exception as the throwable and logs its stack trace.
            logger.error("Authorization service not found, resource={}, revision={}",
                    new Object[]{e.getResourceType(), e.getRevision(), e});
            throw new RuntimeException(e);
        }
        return proxy;
    }

    public IScanProxy createScanProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        ScanProxyFactory proxyFactory = new ScanProxyFactory();
        IScanProxy proxy;
        try {
            proxy
                    = (IScanProxy) proxyFactory.CreateProxy(discoveryTree, adminDetails.getHostname(),
                            adminDetails.getAdminPassword());
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("Scan service not found, resource={}, revision={}",
                    new Object[]{e.getResourceType(), e.getRevision(), e});
            throw new RuntimeException(e);
        }
        return proxy;
    }

    public IUIConfigurationProxy createUiConfigProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        UIConfigurationProxyFactory proxyFactory = new UIConfigurationProxyFactory();
        IUIConfigurationProxy proxy;
        try {
            proxy
                    = (IUIConfigurationProxy) proxyFactory.CreateProxy(discoveryTree, adminDetails.getHostname(),
                            adminDetails.getAdminPassword());
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("UI config service not found, resource={}, revision={}",
                    new Object[]{e.getResourceType(), e.getRevision(), e});
            throw new RuntimeException(e);
        }
        return proxy;
    }

    public IAccessoriesProxy createAccessoriesProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        AccessoriesProxyFactory proxyFactory = new AccessoriesProxyFactory();
        IAccessoriesProxy proxy;
        try {
            proxy
                    = (IAccessoriesProxy) proxyFactory.CreateProxy(discoveryTree, adminDetails.getHostname(),
                            adminDetails.getAdminPassword());
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("Accessories service not found, resource={}, revision={}",
                    new Object[]{e.getResourceType(), e.getRevision(), e});
            throw new RuntimeException(e);
        }
        return proxy;
    }

    public IQuotaProxy createQuotaProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        QuotaProxyFactory proxyFactory = new QuotaProxyFactory();
        IQuotaProxy proxy;
        try {
            proxy
                    = (IQuotaProxy) proxyFactory.CreateProxy(discoveryTree, adminDetails.getHostname(),
                            adminDetails.getAdminPassword());
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("Quota service not found, resource={}, revision={}",
                    new Object[]{e.getResourceType(), e.getRevision(), e});
            throw new RuntimeException(e);
        }
        return proxy;
    }

    public IStatisticsProxy createStatisticsProxy(
            OXPdDiscoveryTree discoveryTree, HpDeviceAdminDetails adminDetails) {
        StatisticsProxyFactory proxyFactory = new StatisticsProxyFactory();
        IStatisticsProxy proxy;
        try {
            proxy
                    = (IStatisticsProxy) proxyFactory.CreateProxy(discoveryTree, adminDetails.getHostname(),
                            adminDetails.getAdminPassword());
        } catch (ServiceNotFoundInDiscoveryTreeException e) {
            logger.error("Statistics service not found, resource={}, revision={}",
                    new Object[]{e.getResourceType(), e.getRevision(), e});
            throw new RuntimeException(e);
        }
        return proxy;
    }

    /**
     * Reads the OXPd discovery tree from the device's hostname, discovery-tree port and SSL flag.
     * The result is the tree that the create*Proxy methods expect.
     */
    public OXPdDiscoveryTree createDiscoveryTree(HpDeviceAdminDetails adminDetails)
            throws UnknownHostException, ConnectException {

        try {
            return DiscoveryTreeTranslator.GetOXPdDiscoveryTree(
                    adminDetails.getHostname(), adminDetails.getDiscoveryTreePort(), adminDetails.isUseSsl());
        } catch (TranslatorException tex) {
            logger.error("Error reading discovery tree, check device IP and port: {}", tex.toString(), tex);
            // Unwraps the translator's cause so callers can tell an unresolvable host or a refused
            // connection apart from other translator failures, which are wrapped in
            // RuntimeException.
            if (tex.getCause() instanceof UnknownHostException) {
                throw (UnknownHostException) tex.getCause();
            } else if (tex.getCause() instanceof ConnectException) {
                throw (ConnectException) tex.getCause();
            } else {
                throw new RuntimeException(tex);
            }
        } catch (NullPointerException connectedButNotDiscoveryTree) {
            logger.error("Error reading discovery tree, check device IP and port: {}", connectedButNotDiscoveryTree.toString());
            throw new ConnectException("No discovery tree at this endpoint");
        }
    }

    /**
     * Wraps the text in a one-entry LocalizedStrings tagged en-US; no other locale is supplied.
     */
    public LocalizedStrings createLocalizedString(String data) {
        LocalizedString[] titles = new LocalizedString[1];
        titles[0] = new LocalizedString("en-US", data);
        return new LocalizedStrings(Arrays.asList(titles));
    }

    /**
     * Picks SOAP_12 when the device lists it anywhere and falls back to PLAIN otherwise. For
     * example, [PLAIN, SOAP_12] gives SOAP_12, and an empty array gives PLAIN. A null array throws
     * from Arrays.stream.
     */
    public Binding getPreferredBinding(Binding[] supportedBindings) {
        return Arrays.stream(supportedBindings).anyMatch(Binding.SOAP_12::equals) ? Binding.SOAP_12 : Binding.PLAIN;
    }

    /**
     * Runs the action and turns any OXPdFaultException into the exception that
     * Exceptions.friendlier builds from the fault and the given message. Unchecked exceptions pass
     * through untouched.
     */
    public static void executeOxpdAction(String appExceptionMessage, HpOxpdAction action) throws ApplicationException {
        try {
            action.run();
        } catch (OXPdFaultException ex) {
            throw Exceptions.friendlier(ex, appExceptionMessage);
        }
    }

    /**
     * Runs the action and passes any OXPdFaultException to faultHandler instead of throwing. The
     * caller continues after the handler returns unless the handler itself throws.
     */
    public static void executeOxpdAction(HpOxpdAction action, HpOxpdFaultHandler faultHandler) {
        try {
            action.run();
        } catch (OXPdFaultException ex) {
            faultHandler.handle(ex);
        }
    }

    /**
     * Value-returning counterpart of the first executeOxpdAction: returns the supplier's result,
     * or converts an OXPd fault with Exceptions.friendlier and the message.
     */
    public static <T> T oxpdResult(String appExceptionMessage, HpOxpdSupplier<T> supplier) throws ApplicationException {
        try {
            return supplier.get();
        } catch (OXPdFaultException ex) {
            throw Exceptions.friendlier(ex, appExceptionMessage);
        }
    }
}
