package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountConfirmationController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;

@RicohController
public class RicohAccountConfirmationController extends AccountConfirmationController {

  private final RicohUtils ricohUtils;

  /**
   * @param extDeviceAPI              The device api to use
   * @param resources                 The resources to show in the page
   * @param style                     The style to apply to the page
   * @param messageSource             The source to resolve messages
   * @param userSession               The current users session
   * @param eventBus                  The event bus to use
   * @param resourceConfig            The resource config to use
   * @param transactionHelper         The transaction helper to use
   * @param ricohUtils                The Ricoh utils to use
   */
  @Autowired
  public RicohAccountConfirmationController(
      final ExtDeviceAPI extDeviceAPI,
      @Ricoh final DeviceResources resources,
      @Ricoh final DeviceStyle style,
      final MessageSource messageSource,
      final UserSession userSession,
      final EventBus eventBus,
      final ResourceConfig resourceConfig,
      final TransactionHelper transactionHelper,
      final RicohUtils ricohUtils
  ) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, transactionHelper);
    this.ricohUtils = ricohUtils;
  }

  /**
   * The device id is ignored, so every device gets the same template.
   */
  protected String getPageTemplate(final long deviceId) {
    return "ricoh/account-confirmation";
  }

  /**
   * Returns 0 when the option is missing or not an integer. The "DEFAULT" value set by the device
   * config check fails parseInt, so it also yields 0. Negative numbers are passed through
   * unchanged, and surrounding whitespace makes parsing fail.
   */
  @ModelAttribute("autoSwitchSeconds")
  public int getAutoSwitchSeconds() {
    return ricohUtils.getDeviceConfig(userSession.getDeviceId(), CommonConfigOption.ACCOUNT_CONFIRM_AUTO_SWITCH_SECONDS)
        .map(configValue -> {
          try {
            return Integer.parseInt(configValue);
          } catch (NumberFormatException e) {
            return 0;  // Invalid configuration - disable auto switch
          }
        }).orElse(0);  // Use 0 seconds for default if not found
  }
}
