/*
 * Captures one device's connection, configuration, authentication options and extension device and
 * reduces them to a single SHA-256 digest. asHash feeds a fixed sequence of values into one
 * hasher: application name and connector version, a constant, the device ID, callback host and
 * ports, selected config flags, then funnels for the device's certificates, the full config, the
 * authentication options and the extension device's function versions. Two states give equal
 * hashes only when every fed value matches in the same order, so callers can compare digests to
 * decide whether a device needs its apps registered again.
 */
package com.brarorex.device.web.konica;

import static com.google.common.base.Charsets.UTF_8;

import biz.papercut.pcng.util.ApplicationInfo;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.brarorex.device.web.konica.ioption.KonicaSoapOutboundBrowser;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Package-private fields and constructor limit creation and access to this package.
 */
public class KMExtDeviceConfigState {
    /**
     * Fed into every hash, so changing this value changes the digest of every device even when
     * nothing else differs.
     */
    private static final long FORCE_APP_RE_REGISTRATION = 1;

    /**
     * Taken from the outbound connection, not from the config, in the constructor.
     */
    final long deviceId;
    final KMExtDeviceConfig config;
    final AuthenticationOptions authOptions;
    final KonicaSoapOutbound device;
    final KMExtDevice extDevice;

    /**
     * config is read from extDevice once here, so later changes to extDevice's config object are
     * seen by asHash only if getConfig returns that same object.
     */
    KMExtDeviceConfigState(final KonicaSoapOutbound device,
                           final KMExtDevice extDevice,
                           final AuthenticationOptions authOptions) {
        this.deviceId = device.getDeviceID();
        this.config = extDevice.getConfig();
        this.authOptions = authOptions;
        this.device = device;
        this.extDevice = extDevice;
    }

    /**
     * Values are fed in a fixed order; reordering, adding or removing a put changes every digest.
     * Null strings in the config are mapped to empty, so a null and an empty value hash the same.
     */
    HashCode asHash() {
        // Using funnels so that any change in the state of the config will cause a re-registration of apps on whatever hosts
        // the device
        return Hashing
                .sha256()
                .newHasher()
                .putString(ApplicationInfo.getInstance().getApplicationName(), UTF_8)
                .putString(ConnectorInfo.getInstance().getVersion(), UTF_8)
                .putLong(FORCE_APP_RE_REGISTRATION)
                .putLong(deviceId)
                .putString(device.getCallbackHostName(), UTF_8)
                .putBoolean(config.isUsernameFieldMandatory())
                .putInt(device.getCallbackPortPlain())
                .putInt(device.getCallbackPortSSL())
                .putBoolean(config.isUseHighSecurityPort())
                .putBoolean(config.isDeleteJobOnInsufficientCredit())
                .putObject(device, (from, into) -> {
                    // every certificate is included in the hash
                    if (from instanceof KonicaSoapOutboundBrowser soapOutboundBrowser) {
                        // Only browser outbound connections contribute certificates; for other
                        // outbound types this funnel adds nothing.
                        final Certificate[] certs = soapOutboundBrowser.getCertificates();
                        for (Certificate certificate : certs) {
                            if (certificate instanceof X509Certificate cert) {
                                // A null public key encoding is replaced by an empty array so the
                                // hasher still receives bytes; certificates that are not
                                // X509Certificate are skipped entirely.
                                into.putBytes(MoreObjects.firstNonNull(cert.getPublicKey().getEncoded(), new byte[0]));
                                into.putString(cert.getNotAfter().toString(), UTF_8);
                                into.putString(cert.getNotBefore().toString(), UTF_8);
                                into.putString(cert.getSubjectDN().getName(), UTF_8);
                                into.putString(cert.getIssuerDN().getName(), UTF_8);
                                // BigInteger.longValue keeps only the low 64 bits, so serial
                                // numbers that differ only above those bits hash the same.
                                into.putLong(cert.getSerialNumber().longValue());
                            }
                        }
                    }
                })
                .putObject(config, (from, into) -> {
                    // Hostname is fed without nullToEmpty, unlike the optional text fields below;
                    // the locale contributes only its language, and a null locale hashes as an
                    // empty string.
                    KMExtDeviceConfig deviceConfig = from;
                    into.putString(deviceConfig.getHostname(), UTF_8)
                        .putInt(deviceConfig.getPort())
                        .putInt(deviceConfig.getAuthAppNo())
                        .putInt(deviceConfig.getPullprintAppNo())
                        .putString(Strings.nullToEmpty(deviceConfig.getAdminName()), UTF_8)
                        .putString(Strings.nullToEmpty(deviceConfig.getAdminPassword()), UTF_8)
                        .putString(Strings.nullToEmpty(deviceConfig.getOpenAPIUsername()), UTF_8)
                        .putString(Strings.nullToEmpty(deviceConfig.getOpenAPIPassword()), UTF_8)
                        .putString(Strings.nullToEmpty(deviceConfig.getAppButtonTitle()), UTF_8)
                        .putString(Strings.nullToEmpty(deviceConfig.getAppScanTitle()), UTF_8)
                        .putString(Strings.nullToEmpty(deviceConfig.getAppReleaseTitle()), UTF_8)
                        .putString(Strings.nullToEmpty(deviceConfig.getAuthScreenTitle()), UTF_8)
                        .putString(Strings.nullToEmpty(deviceConfig.getFunctionVersion()), UTF_8)
                        .putLong(deviceConfig.getBrowserTimeout())
                        .putInt(deviceConfig.getScreenHeight())
                        .putInt(deviceConfig.getScreenWidth())
                        .putBoolean(deviceConfig.isAutoRegistering())
                        .putBoolean(deviceConfig.isOverrideUserAuthSetting())
                        .putBoolean(deviceConfig.isBrowserEnabled())
                        .putBoolean(deviceConfig.isBrowserShowDebugScreen())
                        .putBoolean(deviceConfig.isAccountConfirmation())
                        .putBoolean(deviceConfig.isDisplayBalance())
                        .putBoolean(deviceConfig.isShowAccountSearch())
                        .putBoolean(deviceConfig.isShowUserList())
                        .putBoolean(deviceConfig.isShowAccountCode())
                        .putBoolean(deviceConfig.isAllowAccountList())
                        .putBoolean(deviceConfig.isHasPullPrint())
                        .putBoolean(deviceConfig.isIntegratedScanningEnabled())
                        .putBoolean(deviceConfig.isCustomMyPanel())
                        .putBoolean(deviceConfig.isDeviceTypeA4())
                        .putBoolean(deviceConfig.isAllowThirdPartyPullPrintApps())
                        .putBoolean(deviceConfig.isAllowThirdPartyScanApps())
                        .putBoolean(deviceConfig.isInternalErrorHandlingEnabled())
                        .putString(Strings.nullToEmpty(deviceConfig.getInternalErrorHandlingMsg()), UTF_8)
                        .putInt(deviceConfig.getDeleteSessionBatchSize())
                        .putString(Strings.nullToEmpty(deviceConfig.getAuthPublicSetting()), UTF_8)
                        .putString(Strings.nullToEmpty((deviceConfig.getLocale() != null) ? deviceConfig.getLocale().getLanguage() : null), UTF_8);
                })
                .putObject(authOptions, (from, into) -> {
                    // Eight login and PIN flags, fed in a fixed order; a change in any of them
                    // changes the digest.
                    AuthenticationOptions options = from;
                    into.putBoolean(options.isAllowLoginByCard())
                        .putBoolean(options.isAllowLoginById())
                        .putBoolean(options.isAllowLoginByUsernamePassword())
                        .putBoolean(options.isAllowSelfAssociationWithCard())
                        .putBoolean(options.isEnableAutoLogin())
                        .putBoolean(options.isMaskIdNumber())
                        .putBoolean(options.isPinRequiredForCard())
                        .putBoolean(options.isPinRequiredForId());
                })
                .putObject(extDevice, (from, into) -> {
                    // Auth-application versions come first, then pull-print versions, so the same
                    // numbers split differently between the two lists still give a different
                    // digest.
                    for (Double version : Iterables.concat(extDevice.getFunctionVersions(device.getAuthApplicationType()),
                                                           extDevice.getFunctionVersions(device.getPullPrintApplicationType()))) {
                        into.putDouble(version);
                    }
                })
                .hash();
    }
}
