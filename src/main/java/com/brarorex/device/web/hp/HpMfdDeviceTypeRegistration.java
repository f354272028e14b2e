/*
 * Registers the HP FutureSmart multifunction device type, annotated to depend on the HP_OXPD
 * feature. On init it reads whether the scanning feature is active. It then extends the base
 * builder with a licence key, type id, display name, scanner and fax functions, the device class
 * and account confirmation. Finally it adds the built type to the registry with the common options
 * plus the MFD-only limit options.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.hp.HpFutureSmartConfigOption;
import com.brarorex.server.lang.feature.PaperCutFeatures;
import com.brarorex.server.spring.condition.ConditionalOnFeature;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ConditionalOnFeature(PaperCutFeatures.HP_OXPD)
@Component
public class HpMfdDeviceTypeRegistration extends HpDeviceTypeRegistration {

  private static final Logger logger = LoggerFactory.getLogger(HpMfdDeviceTypeRegistration.class);

  private static final String HP_OXPD_MFD_DISPLAY_NAME = "HP (FutureSmart 4+)";

  private static final String HP_OXPD_MFD_EXT_DEVICE_TYPE = "EXT_HP-OXPD";

  private static final List<ExtDeviceConfigOption> MFD_ONLY_CONFIG_OPTIONS = Collections.unmodifiableList(
      Arrays.asList(CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
          CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE,
          CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
          HpFutureSmartConfigOption.RESTRICTED_MULTIPLE_TXNS));

  /**
   * Seven common options come first, then the four MFD-only ones, giving eleven in that order. The
   * superclass is initialised before this class, so COMMON_CONFIG_OPTIONS is already filled when
   * this runs.
   */
  private static final List<ExtDeviceConfigOption> MFD_ALL_CONFIG_OPTIONS = Collections.unmodifiableList(
      Stream.concat(COMMON_CONFIG_OPTIONS.stream(), MFD_ONLY_CONFIG_OPTIONS.stream())
          .collect(Collectors.toList()));

  @Autowired
  HpMfdDeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
    super(registry);
  }

  @Override
  public void init() {
    // The scanning flag is read only once here, so the registered type keeps the value it had at
    // init. That value feeds setIntegratedScanningSupport below.
    boolean resultReportingSupported = PaperCutFeatures.HP_OXPD_SCANNING.isActive();

    logger.info("Adding {} device type, scanning supported: {}", HP_OXPD_MFD_DISPLAY_NAME,
        resultReportingSupported);

    ExtDeviceType oxpdMfd = getDefaultDeviceTypeBuilder().setLicenseExtraKey("ext-devices-hp")
        .setType(HP_OXPD_MFD_EXT_DEVICE_TYPE).setDisplayName(HP_OXPD_MFD_DISPLAY_NAME)
        .addSupportedFunction(ExtDeviceFunction.SCANNER)
        .addSupportedFunction(ExtDeviceFunction.FAX)
        .setExtDeviceClass(HpOxpdMultiFunctionExtDevice.class).setAccountConfirmation(true)
        .setIntegratedScanningSupport(resultReportingSupported).create();

    // The type is registered paired with all eleven options. If this call throws, the success
    // message below is never logged.
    registry.addExtDeviceType(oxpdMfd, MFD_ALL_CONFIG_OPTIONS);

    logger.info("{} device type supported.", HP_OXPD_MFD_DISPLAY_NAME);
  }
}
