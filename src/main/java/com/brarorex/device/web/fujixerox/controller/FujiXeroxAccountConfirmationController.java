/*
 * Changes the account confirmation button label when a Fuji Xerox custom service is selected for
 * the session's device. In that case the label is the device.web.custom-app.open message, with the
 * selected service's key as its argument. Otherwise the label is the parent controller's text. The
 * home controller clears the selection each time it builds the home page.
 */
package com.brarorex.device.web.fujixerox.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountConfirmationController;
import com.brarorex.device.web.fujixerox.FujiXerox;
import com.brarorex.device.web.fujixerox.soap.FujiXeroxCustomServices;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Account confirmation that labels the confirm button with the selected custom service, if any.
 */
@FujiXeroxController
public class FujiXeroxAccountConfirmationController extends AccountConfirmationController {

  /**
   * Holds the custom service selection, looked up by device id.
   */
  private final FujiXeroxCustomServices fujiXeroxCustomServices;

  @Autowired
  public FujiXeroxAccountConfirmationController(
      ExtDeviceAPI extDeviceAPI,
      @FujiXerox DeviceResources resources,
      @FujiXerox DeviceStyle style,
      MessageSource messageSource,
      UserSession userSession,
      EventBus eventBus,
      ResourceConfig resourceConfig,
      TransactionHelper transactionHelper,
      FujiXeroxCustomServices fujiXeroxCustomServices
  ) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig,
        transactionHelper);
    // All other state and collaborators belong to the parent controller.
    this.fujiXeroxCustomServices = fujiXeroxCustomServices;
  }

  @Override
  protected String getConfirmationButtonText(Locale locale, String returnToPage) {
    // Both lookups use the device id from the current user session. The selected service's key
    // fills the first placeholder of the message. With no selection, locale and returnToPage go
    // unchanged to the parent.
    return fujiXeroxCustomServices.getSelectedService(this.getUserSession().getDeviceId()) != null
        ? getMessage("device.web.custom-app.open", locale,
        new Object[]{fujiXeroxCustomServices.getSelectedService(this.getUserSession().getDeviceId()).getKey()})
        : super.getConfirmationButtonText(locale, returnToPage);
  }

}
