/*
 * Builds OXPd service proxies, discovery trees and localized string sets for a device, and runs
 * OXPd calls while turning their faults into errors or handler calls. A caller first reads a
 * discovery tree with createDiscoveryTree from the device's hostname, port and SSL settings. It
 * then passes that tree with the same admin details to a create...Proxy method, which asks a fresh
 * OXPd factory for a proxy bound to the hostname and admin password. Every proxy method but the
 * device-info one throws when its service is missing; that one returns null. The static
 * executeOxpdAction and oxpdResult wrappers catch OXPdFaultException from a call, and no state is
 * kept apart from constants.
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
 * Utility class for HP OXPd proxies, discovery trees and localized strings.
 *
 */
@Hp
@Component
public class HpOxpUtils {

  private static final Logger logger = LoggerFactory.getLogger(HpOxpUtils.class);

  public static final String SOAP12_BINDING = "http://www.w3.org/2003/05/soap/bindings/HTTP/";
  public static final String EN_US_LOCALE_CODE = "en-US";
  /**
   * Matched as a substring of an OXPd fault message in executeOxpdAction; any fault whose message
   * contains this text is reported as a login failure, whatever else the fault carries.
   */
  public static final String HTTP_401_MESSAGE = "Unauthorized:";
  /**
   * Sets the order of entries in every set built by createLocalizedStrings. Each entry must be
   * language and country joined by one hyphen, since the two halves become a Locale.
   */
  public static final List<String> HP_SUPPORTED_LOCALES = Arrays.asList(
      "en-US", "ca-ES", "cs-CZ", "da-DK", "de-DE", "el-GR", "es-ES", "fi-FI", "fr-FR", "hr-HR", "hu-HU", "id-ID",
      "it-IT", "ja-JP", "ko-KR", "nl-NL", "nn-NO", "pl-PL", "pt-PT", "ro-RO", "ru-RU", "sk-SK", "sl-SI", "sv-SE",
      "th-TH", "tr-TR", "zh-CN", "zh-TW");

  /**
   * Unlike the authorization through statistics methods below, a missing service here is rethrown
   * through Exceptions.friendlier with the resource type and revision in the text, and no error is
   * logged; createAuthenticationProxy does the same.
   */
  public ICertificateManagementProxy createCertificateManagementProxy(final OXPdDiscoveryTree discoveryTree,
      HpDeviceAdminDetails adminDetails) {
    CertificateManagementProxyFactory proxyFactory = new CertificateManagementProxyFactory();
    try {
      ICertificateManagementProxy proxy = (ICertificateManagementProxy) proxyFactory.CreateProxy(
          discoveryTree, adminDetails.getHostname(), adminDetails.getAdminPassword());
      return proxy;
    } catch (ServiceNotFoundInDiscoveryTreeException ex) {
      throw Exceptions.friendlier(ex, "Failed to create certificate management proxy with resource "
          + ex.getResourceType() + " and revision " + ex.getRevision());
    }
  }

  public IAuthenticationProxy createAuthenticationProxy(final OXPdDiscoveryTree discoveryTree,
      final HpDeviceAdminDetails adminDetails) {
    AuthenticationProxyFactory proxyFactory = new AuthenticationProxyFactory();
    try {
      IAuthenticationProxy proxy = (IAuthenticationProxy) proxyFactory.CreateProxy(
          discoveryTree, adminDetails.getHostname(), adminDetails.getAdminPassword());
      return proxy;
    } catch (ServiceNotFoundInDiscoveryTreeException ex) {
      throw Exceptions.friendlier(ex, "Authentication service not found with resource "
          + ex.getResourceType() + " and revision " + ex.getRevision());
    }
  }

  /**
   * A missing service is logged at error level with its resource type and revision, then rethrown
   * wrapped in an unchecked RuntimeException. The scan, UI config, accessories, quota and
   * statistics methods below follow the same pattern.
   */
  public IAuthorizationProxy createAuthorizationProxy(final OXPdDiscoveryTree discoveryTree,
      final HpDeviceAdminDetails adminDetails) {
    AuthorizationProxyFactory proxyFactory = new AuthorizationProxyFactory();
    try {
      IAuthorizationProxy proxy = (IAuthorizationProxy) proxyFactory.CreateProxy(
          discoveryTree, adminDetails.getHostname(), adminDetails.getAdminPassword());
      return proxy;
    } catch (ServiceNotFoundInDiscoveryTreeException e) {
      logger.error("Authorization service not found, resource={}, revision={}",
          e.getResourceType(), e.getRevision(), e);
      throw new RuntimeException(e);
    }
  }

  public IScanProxy createScanProxy(final OXPdDiscoveryTree discoveryTree,
      final HpDeviceAdminDetails adminDetails) {
    ScanProxyFactory proxyFactory = new ScanProxyFactory();
    try {
      IScanProxy proxy = (IScanProxy) proxyFactory.CreateProxy(
          discoveryTree, adminDetails.getHostname(), adminDetails.getAdminPassword());
      return proxy;
    } catch (ServiceNotFoundInDiscoveryTreeException e) {
      logger.error("Scan service not found, resource={}, revision={}",
          e.getResourceType(), e.getRevision(), e);
      throw new RuntimeException(e);
    }
  }

  public IUIConfigurationProxy createUiConfigProxy(final OXPdDiscoveryTree discoveryTree,
      final HpDeviceAdminDetails adminDetails) {
    UIConfigurationProxyFactory proxyFactory = new UIConfigurationProxyFactory();
    try {
      IUIConfigurationProxy proxy = (IUIConfigurationProxy) proxyFactory.CreateProxy(
          discoveryTree, adminDetails.getHostname(), adminDetails.getAdminPassword());
      return proxy;
    } catch (ServiceNotFoundInDiscoveryTreeException e) {
      logger.error("UI config service not found, resource={}, revision={}",
          e.getResourceType(), e.getRevision(), e);
      throw new RuntimeException(e);
    }
  }

  public IAccessoriesProxy createAccessoriesProxy(final OXPdDiscoveryTree discoveryTree,
      final HpDeviceAdminDetails adminDetails) {
    AccessoriesProxyFactory proxyFactory = new AccessoriesProxyFactory();
    try {
      IAccessoriesProxy proxy = (IAccessoriesProxy) proxyFactory.CreateProxy(
          discoveryTree, adminDetails.getHostname(), adminDetails.getAdminPassword());
      return proxy;
    } catch (ServiceNotFoundInDiscoveryTreeException e) {
      logger.error("Accessories service not found, resource={}, revision={}",
          e.getResourceType(), e.getRevision(), e);
      throw new RuntimeException(e);
    }
  }

  public IQuotaProxy createQuotaProxy(final OXPdDiscoveryTree discoveryTree,
      final HpDeviceAdminDetails adminDetails) {
    QuotaProxyFactory proxyFactory = new QuotaProxyFactory();
    try {
      IQuotaProxy proxy = (IQuotaProxy) proxyFactory.CreateProxy(
          discoveryTree, adminDetails.getHostname(), adminDetails.getAdminPassword());
      return proxy;
    } catch (ServiceNotFoundInDiscoveryTreeException e) {
      logger.error("Quota service not found, resource={}, revision={}",
          e.getResourceType(), e.getRevision(), e);
      throw new RuntimeException(e);
    }
  }

  public IStatisticsProxy createStatisticsProxy(final OXPdDiscoveryTree discoveryTree,
      final HpDeviceAdminDetails adminDetails) {
    StatisticsProxyFactory proxyFactory = new StatisticsProxyFactory();
    try {
      IStatisticsProxy proxy = (IStatisticsProxy) proxyFactory.CreateProxy(
          discoveryTree, adminDetails.getHostname(), adminDetails.getAdminPassword());
      return proxy;
    } catch (ServiceNotFoundInDiscoveryTreeException e) {
      logger.error("Statistics service not found, resource={}, revision={}",
          e.getResourceType(), e.getRevision(), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null rather than throwing when the tree has no device-info service, so each caller
   * must check for null before using the proxy; the fault is still logged at error level with the
   * device id at debug.
   */
  public IDeviceInfoProxy createDeviceInfoProxy(final OXPdDiscoveryTree discoveryTree,
      final HpDeviceAdminDetails adminDetails) {
    DeviceInfoProxyFactory proxyFactory = new DeviceInfoProxyFactory();
    try {
      return (IDeviceInfoProxy) proxyFactory.CreateProxy(
          discoveryTree, adminDetails.getHostname(), adminDetails.getAdminPassword());
    } catch (ServiceNotFoundInDiscoveryTreeException e) {
      logger.error("DeviceInfo service not found, resource={}, revision={}",
          e.getResourceType(), e.getRevision(), e);
      // Do not throw exception, just return null
      logger.debug("Not throwing exception even though DeviceInfo service not found for device: {}",
          adminDetails.getDeviceId());
    }
    return null;
  }

  /**
   * A TranslatorException caused by an unknown host or a refused connection is rethrown as that
   * checked cause, and any other cause becomes a RuntimeException. A NullPointerException while
   * reading is taken to mean the endpoint answered but has no discovery tree, and it is reported
   * as a ConnectException.
   */
  public OXPdDiscoveryTree createDiscoveryTree(final HpDeviceAdminDetails adminDetails, final boolean forceSsl)
      throws UnknownHostException, ConnectException {

    try {
      // Only the hostname is passed when forcing SSL
      if (forceSsl) {
        return DiscoveryTreeTranslator.GetOXPdDiscoveryTree(adminDetails.getHostname());
      } else {
        // Honour the configured port and SSL settings
        return DiscoveryTreeTranslator.GetOXPdDiscoveryTree(adminDetails.getHostname(),
            adminDetails.getDiscoveryTreePort(), adminDetails.isUseSsl());
      }
    } catch (TranslatorException tex) {
      logger.error("Error reading discovery tree, check device IP and port: {}",
          "It is likely a connection issue (domain resolution or the device is turned off)");

      if (tex.getCause() instanceof UnknownHostException) {
        throw (UnknownHostException) tex.getCause();
      } else if (tex.getCause() instanceof ConnectException) {
        throw (ConnectException) tex.getCause();
      } else {
        throw new RuntimeException(tex);
      }
    } catch (NullPointerException connectedButNotDiscoveryTree) {
      logger.error("Error reading discovery tree, does not have a discovery tree: {}",
          connectedButNotDiscoveryTree.toString());

      throw new ConnectException("No discovery tree at this endpoint");
    }
  }

  /**
   * Never forces SSL, so the configured port and SSL flag are always used.
   */
  public OXPdDiscoveryTree createDiscoveryTree(final HpDeviceAdminDetails adminDetails)
      throws UnknownHostException, ConnectException {
    return createDiscoveryTree(adminDetails, false);
  }

  /**
   * Looks up messageKey once per supported locale and returns one entry per locale, in list order.
   * A maxLength of -1 means no limit; otherwise longer strings keep only their first maxLength
   * chars, e.g. maxLength 10 and a 14-char translation keeps chars 0 to 9. maxLength must be -1 or
   * at least 0, since any other negative value reaches substring with a negative end and throws.
   */
  public LocalizedStrings createLocalizedStrings(final Class<?> clazz, final String messageKey,
      final int maxLength) {
    List<LocalizedString> localizedStrings = new ArrayList<>();

    for (String supportedLocale : getHpSupportedLocales()) {
      // "zh-TW" splits into language "zh" and country "TW"; an entry with no hyphen would fail at
      // parts[1].
      String[] parts = supportedLocale.split("-");
      // Goes through the instance method rather than Messages directly, so a subclass can supply
      // the text.
      String localisedString = getLocalisedString(clazz, new Locale(parts[0], parts[1]), messageKey);
      if (maxLength != -1 && localisedString.length() > maxLength) {
        localizedStrings.add(
            new LocalizedString(supportedLocale, localisedString.substring(0, maxLength)));
      } else {
        localizedStrings.add(new LocalizedString(supportedLocale, localisedString));
      }
    }

    return new LocalizedStrings(localizedStrings);
  }

  public LocalizedStrings createLocalizedStrings(final Class<?> clazz, final String messageKey) {
    return createLocalizedStrings(clazz, messageKey, -1);
  }

  /**
   * Builds a one-entry set under en-US holding the message as given, with no lookup or truncation.
   */
  public LocalizedStrings createEnglishOnlyLocalizedString(final String message) {
    List<LocalizedString> localizedStrings = new ArrayList<>();
    localizedStrings.add(new LocalizedString(EN_US_LOCALE_CODE, message));
    return new LocalizedStrings(localizedStrings);
  }

  /**
   * Chooses SOAP_12 whenever the device lists it and PLAIN otherwise, even when PLAIN is absent or
   * the array is empty.
   */
  public Binding getPreferredBinding(final Binding[] supportedBindings) {
    return Arrays.asList(supportedBindings).contains(Binding.SOAP_12)
        ? Binding.SOAP_12 : Binding.PLAIN;
  }

  /**
   * Only OXPdFaultException is caught; other exceptions from the action pass through. The checks
   * run in order: a message containing HTTP_401_MESSAGE becomes a LoginException inside an
   * ApplicationException, and a non-null fault reason is appended to appExceptionMessage.
   * Otherwise the message is used alone.
   */
  public static void executeOxpdAction(final String appExceptionMessage, final HpOxpAction action)
      throws ApplicationException {

    try {
      action.run();
    } catch (OXPdFaultException ex) {
      // The full fault is logged at debug before it is mapped, because the rethrown error keeps
      // only a short text.
      logger.debug(appExceptionMessage, ex);
      // An unauthorized response means the credentials are wrong
      if (ex.getMessage() != null && ex.getMessage().contains(HTTP_401_MESSAGE)) {
        throw new ApplicationException(new LoginException("Incorrect username/password"));
      } else if (ex.getFaultReason() != null) {
        throw Exceptions.friendlier(ex, appExceptionMessage + " Reason: " + ex.getFaultReason());
      } else {
        throw Exceptions.friendlier(ex, appExceptionMessage);
      }
    }
  }

  /**
   * Unlike the overload above, the fault is not rethrown here: the handler always receives an
   * OxpdFaultExceptionCustom. The subclass catch must come first, because after a catch for its
   * parent it would be unreachable and fail to compile. A custom fault passes through unchanged,
   * while a plain one is wrapped.
   */
  public static void executeOxpdAction(final HpOxpAction action,
      final HpOxpFaultHandler faultHandler) {

    try {
      action.run();
    } catch (OxpdFaultExceptionCustom custom) {
      faultHandler.handle(custom);
    } catch (OXPdFaultException ex) {
      faultHandler.handle(new OxpdFaultExceptionCustom(ex));
    }
  }
  
  /**
   * Returns the supplier's value. An OXPdFaultException is logged at debug and rethrown through
   * Exceptions.friendlier with only appExceptionMessage, without the 401 or fault-reason checks
   * that executeOxpdAction makes.
   */
  public static <T> T oxpdResult(final String appExceptionMessage, final HpOxpSupplier<T> supplier)
      throws ApplicationException {

    try {
      return supplier.get();
    } catch (OXPdFaultException ex) {
      logger.debug(appExceptionMessage, ex);
      throw Exceptions.friendlier(ex, appExceptionMessage);
    }
  }

  /**
   * Package-private instance lookups through which createLocalizedStrings reads its locales and
   * messages, so a subclass in this package can replace either.
   */
  List<String> getHpSupportedLocales() {
    return HP_SUPPORTED_LOCALES;
  }

  String getLocalisedString(final Class<?> clazz, final Locale locale, final String messageKey) {
    return Messages.getString(clazz, locale, messageKey);
  }
}
