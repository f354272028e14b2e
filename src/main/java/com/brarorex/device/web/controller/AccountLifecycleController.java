package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.ChargingSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import javax.annotation.Nullable;

import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Base controller for the pages of the Account Lifecycle, supplying the pre-selected account details, the title and
 * the back-navigation target to the model.
 */
public abstract class AccountLifecycleController extends DeviceController {

  protected AccountLifecycleController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources,
                                       final DeviceStyle style, final MessageSource messageSource,
                                       final UserSession userSession, final EventBus eventBus,
                                       final ResourceConfig resourceConfig) {

    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
  }

  /**
   * Injects the 'current' shared account.
   *
   * @return the selected user's current account details, injected into the MVC model as
   * "preSelectedAccountDetails".
   */
  @ModelAttribute("preSelectedAccountDetails")
  public ChargingSettings getPreSelectedAccountDetails() {
    // Runs before every handler in the lifecycle controllers. Without a pre-selected account, each
    // request fails with IllegalStateException.
    return userSession.getPreSelectedAccountDetails().orElseThrow(
        () -> new IllegalStateException("No shared account selected"));
  }

  /**
   * Injects the passed-in title for use in pages that show configurable titles.
   *
   * @return the title passed in from the hyperlink that invoked the Account Lifecycle
   */
  @Nullable @ModelAttribute("title")
  public String getTitle(@RequestParam(name = "title", required = false) @Nullable final String title) {
    // Null when the request has no "title" parameter.
    return title;
  }

  /**
   * Injects the back-navigation target from the hyperlink that initiated the Account Lifecycle. That is to say, this is
   * how the handler controller knows which of its numerous callers to return to.
   *
   * @param backTo the return URL
   * @return the back-navigation target
   */
  @Nullable @ModelAttribute("backTarget")
  public String getBackTarget(@RequestParam(name = "back-to", required = false) @Nullable final String backTo) {
    // Null when "back-to" is absent. The value is passed to the model without any check here.
    return backTo;
  }
}
