/*
 * Spring MVC interceptor that checks the user agent before the handler runs; it never returns
 * false, so a rejection always takes the form of an exception.
 */
package com.brarorex.device.web.sharposan2;

import biz.papercut.pcng.util.Messages;

import com.brarorex.device.web.controller.BrowserNotSupportedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Serves the Sharp OSA N2 and Toshiba eConnect N2 pages only to the device's browser: a request whose
 * user agent is not the NetFront browser is answered with the unsupported-browser page.
 */
@Component
public class SharpOsaN2UserAgentInterceptor implements HandlerInterceptor {

  @Override
  public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response,
      final Object handler) {
    // A request without the header yields null here.
    final String userAgent = request.getHeader(SharpOsaN2ServerConstants.HTTP_REQUEST_HEADER_USER_AGENT);
    // StringUtils.contains returns false for a null user agent, so a request that has no header is
    // rejected just like one from another browser.
    if (!StringUtils.contains(userAgent, SharpOsaN2ServerConstants.REQUIRED_USER_AGENT_FOR_HTTP_RESPONSE)) {
      // The exception carries text localised for the request locale, looked up from the
      // SharpOsaN2MessagesPackage bundle.
      throw new BrowserNotSupportedException(Messages.getString(SharpOsaN2MessagesPackage.class,
          request.getLocale(), "sharp-osa-n2.validation.browser.not-browser-n2"));
    }
    // True lets the handler run.
    return true;
  }
}
