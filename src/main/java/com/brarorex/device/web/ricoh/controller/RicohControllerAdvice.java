/*
 * Adds shared model attributes to every controller carrying the RicohController annotation: user
 * name, email address, home directory, colour copy permission, whether account selection is
 * required, and a loggable session id. Each user-dependent attribute returns null when the session
 * has no username, which skips the device API call. Email and home directory each call
 * getUserDetails on their own, so a request with a user performs two lookups.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.UserDetails;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Controller advice for Ricoh controllers that has common methods intended
 * to be common for all the Ricoh controllers.
 */
@ControllerAdvice(annotations = RicohController.class)
public class RicohControllerAdvice {

  private final UserSession userSession;
  private final ExtDeviceAPI extDeviceAPI;
  private final RicohUtils ricohUtils;
  private final HttpServletRequest servletRequest;

  /**
   * @param userSession the session bean for the user
   * @param extDeviceAPI the device API to use
   * @param ricohUtils the Ricoh utils to use
   * @param servletRequest the servlet requests to use
   */
  @Autowired
  public RicohControllerAdvice(
      final UserSession userSession,
      final ExtDeviceAPI extDeviceAPI,
      final RicohUtils ricohUtils,
      final HttpServletRequest servletRequest) {
    this.userSession = userSession;
    this.extDeviceAPI = extDeviceAPI;
    this.ricohUtils = ricohUtils;
    this.servletRequest = servletRequest;
  }

  @ModelAttribute("userName")
  public String addUserNameToModel() {
    return this.userSession.getUsername();
  }

  @ModelAttribute("emailAddress")
  public String addUserEmailToModel() {
    // A null username means no user is logged in, so the attribute is null and the device API is
    // not queried.
    if (this.userSession.getUsername() == null) {
      return null;
    }
    UserDetails userDetails = this.extDeviceAPI.getUserDetails(this.userSession.getDeviceId(), this.userSession.getUsername());
    // Yields null both when the API returns no details and when the details hold no email.
    return userDetails != null ? userDetails.getEmailAddress() : null;
  }

  @ModelAttribute("homeDirectory")
  public String addHomeDirectoryToModel() {
    if (this.userSession.getUsername() == null) {
      return null;
    }
    UserDetails userDetails = this.extDeviceAPI.getUserDetails(this.userSession.getDeviceId(), this.userSession.getUsername());
    return userDetails != null ? userDetails.getHomeDirectory() : null;
  }

  @ModelAttribute("canColorCopy")
  public Boolean addCanColorCopyToModel() {
    if (this.userSession.getUsername() == null) {
      return null;
    }
    // Returns a boxed Boolean so the attribute can be null when there is no user.
    return this.extDeviceAPI.allowColorCopying(this.userSession.getDeviceId(), this.userSession.getUsername());
  }

  @ModelAttribute("isAccountSelectionRequired")
  public Boolean addAccountSelectionToModel() {
    if (this.userSession.getUsername() == null) {
      return null;
    }
    // This call takes username before device id, the reverse of getUserDetails above.
    return this.extDeviceAPI.isAccountSelectionRequired(this.userSession.getUsername(), this.userSession.getDeviceId());
  }

  @ModelAttribute("hashedSessionId")
  public String addHashedSessionIdToModel() {
    // Computed on every request, including those without a logged-in user.
    return ricohUtils.getLoggableSessionId(servletRequest);
  }

}
