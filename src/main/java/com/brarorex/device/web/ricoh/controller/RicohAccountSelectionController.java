package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountSelectionController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.RicohConfigOption;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;

@RicohController
public class RicohAccountSelectionController extends AccountSelectionController {

  private static final Logger logger = LoggerFactory.getLogger(RicohAccountSelectionController.class);

  private final RicohUtils ricohUtils;

  /**
   * @param extDeviceAPI              The device api to use
   * @param resources                 The resources to show in the page
   * @param style                     The style to apply to the page
   * @param messageSource             The source to resolve messages
   * @param userSession               The current users session
   * @param eventBus                  The event bus to use
   * @param resourceConfig            The resource config to use
   * @param ricohUtils                The Ricoh utils to use
   */
  @Autowired
  public RicohAccountSelectionController(
      final ExtDeviceAPI extDeviceAPI,
      @Ricoh final DeviceResources resources,
      @Ricoh final DeviceStyle style,
      final MessageSource messageSource,
      final UserSession userSession,
      final EventBus eventBus,
      final ResourceConfig resourceConfig,
      final RicohUtils ricohUtils
  ) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    this.ricohUtils = ricohUtils;
  }


  /**
   * Added to the model of every request this controller handles, read from the device of the
   * current session.
   */
  @ModelAttribute("useNumericInputForAccountCode")
  public boolean useNumericInputForAccountCode() {
    return ricohUtils.getDeviceConfigBoolean(
        userSession.getDeviceId(), RicohConfigOption.USE_NUMERIC_INPUT_FOR_ACCOUNT_CODE);
  }

  /**
   * Template path is relative to the view root. The same page is used for all Ricoh devices.
   */
  protected String getPageTemplate() {
    logger.debug("Showing account selection page for device {}.", userSession.getDeviceId());
    return "ricoh/account-selection";
  }

  /**
   * Reads from the passed deviceId, not the session's device. It is unlike the numeric-input flag
   * above, which uses the session.
   */
  protected boolean autoSelectDefaultSharedAccount(final long deviceId) {
    return ricohUtils.getDeviceConfigBoolean(deviceId, CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT);
  }
}
