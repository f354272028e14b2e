/*
 * Base for HP OXPd device integrations built on ExtDeviceCommon. It declares the hooks that
 * concrete devices implement for registration, status checks and extra configuration. It also
 * supplies shared helpers: admin details built from stored config, config keys under the
 * ext-device.hp-oxpd. prefix, and ping and error periods converted from seconds to milliseconds.
 * The static verifyDeviceStatus is the common reachability probe: it fetches DiscoveryTree.xml
 * over HTTP or HTTPS and reports any failure as ConnectException.
 */
package com.brarorex.device.web.hp;

import biz.papercut.pcng.util.Messages;

import com.brarorex.device.web.MessagesPackage;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;
import com.brarorex.server.lang.helper.WsClientSslConfig;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Abstract base class for shared functionality of HP OXPd devices.
 */
public abstract class HpOxpExtDevice extends ExtDeviceCommon {

  public static final String HP_EXT_DEVICE_CONFIG_OPTION_PREFIX = "ext-device.hp-oxpd.";
  protected static final String DISCOVERY_TREE_RESOURCE_STRING =
      "http://%s:%d/DevMgmt/DiscoveryTree.xml";
  protected static final String DISCOVERY_TREE_SSL_RESOURCE_STRING =
      "https://%s:%d/DevMgmt/DiscoveryTree.xml";

  protected abstract void registerDevice() throws Exception;

  /**
   * We try to use a simple way of verifying a device exists and is communicable:
   * "can we get the DiscoveryTree.xml successfully". By doing this we refrain from trying to
   * verify, at this point, if the device's OXPd SOAP API version is supported or not.
   */
  protected abstract void verifyDeviceStatus() throws MalformedURLException, ConnectException;

  /**
   * Check that the device is there by requesting the DiscoveryTree.xml resource.
   *
   * @param adminDetails The admin details of the device to verify
   */
  protected static void verifyDeviceStatus(HpDeviceAdminDetails adminDetails)
      throws MalformedURLException, ConnectException {

    String hostname = adminDetails.getHostname();
    short port = adminDetails.getDiscoveryTreePort();

    String resourceString =
        adminDetails.isUseSsl() ? DISCOVERY_TREE_SSL_RESOURCE_STRING : DISCOVERY_TREE_RESOURCE_STRING;

    URL url = new URL(String.format(resourceString, hostname, port));
    try {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(RequestMethod.GET.name());
      // Applied before getResponseCode, which is the call that actually sends the request, so
      // these connection settings take effect for it.
      WsClientSslConfig.configureNoTrustAndHostnameChecks(connection);
      int responseCode = connection.getResponseCode();
      // Any status other than exactly 200, including redirects, counts as failure.
      // ConnectException is an IOException, so this one is caught below and replaced by the
      // message without the response code.
      if (responseCode != 200) {
        throw new ConnectException(
            "Error getting the discovery tree for "
                + url.toExternalForm()
                + ". Response code:"
                + responseCode);
      }
      connection.disconnect();
    } catch (IOException | KeyManagementException | NoSuchAlgorithmException e) {
      // Network errors and SSL setup failures all surface as ConnectException, so callers only
      // have to handle that and MalformedURLException.
      throw new ConnectException("Error getting the discovery tree for " + url.toExternalForm());
    }
  }

  protected abstract DeviceRegistration getRegistration();

  protected abstract void readAndVerifyAdditionalConfiguration();

  @Override
  protected void unregisterDevice() throws Exception {
    super.unregisterDevice();
  }

  protected abstract boolean isSkipRegisterDevice();

  protected String registrationSkippedStatusMessage(final String retryIn) {
    return Messages.getString(
        MessagesPackage.class, "ext-device.status-skip-registration.device-unlocked", retryIn);
  }

  protected HpDeviceAdminDetails createAdminDetailsFromConfig() {
    String hostname = getConfig("system.hostname");
    String adminPassword = getConfig("ext-device.admin.password");
    // Short.parseShort throws NumberFormatException for a non-numeric value or one outside -32768
    // to 32767, so a configured port of 40000 fails here.
    short discoveryTreePort = Short.parseShort(getConfig(CommonConfigOption.PORT_NUM));
    boolean useSsl = getConfigBoolean(HpFutureSmart4ConfigOption.USE_SSL);
    return new HpDeviceAdminDetails(getDeviceId(), hostname, adminPassword, discoveryTreePort, useSsl);
  }

  public String getConfigKey(final ExtDeviceConfigOption option) {
    // An option whose key is k maps to ext-device.hp-oxpd.k.
    return HP_EXT_DEVICE_CONFIG_OPTION_PREFIX + option.getKey();
  }

  protected abstract String getDeviceHostName();

  protected abstract short getDevicePort();

  public long getPeriodErrorInMillis() {
    // The 1_000L literal makes the multiplication long, so a large second count cannot overflow
    // int; 60 seconds becomes 60000 ms.
    return getConfigInt(CommonConfigOption.PERIOD_ERROR) * 1_000L;
  }

  public long getPeriodPingInMillis() {
    return getConfigInt(CommonConfigOption.PERIOD_PING) * 1_000L;
  }

  public boolean useSsl() {
    return getConfigBoolean(HpFutureSmart4ConfigOption.USE_SSL);
  }
}
