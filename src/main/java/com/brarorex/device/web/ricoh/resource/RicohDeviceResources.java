/*
 * Supplies the Ricoh-specific web resources on top of the default device resources. It returns one
 * fixed common script for every request and builds per-script paths under the injected module's
 * URI prefix. It also reports that administrator login is supported.
 */
package com.brarorex.device.web.ricoh.resource;

import com.brarorex.device.web.resource.DefaultDeviceResources;
import com.brarorex.device.web.ricoh.Ricoh;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Ricoh
@Component
public class RicohDeviceResources extends DefaultDeviceResources {

  private static final String SCRIPT_PATH_FORMAT = "%s/js/%s/%s"; // device-web/js/devicePrefix/resource.js

  @Autowired
  public RicohDeviceResources(@Ricoh final com.brarorex.device.web.Module module) {
    super(module);
  }

  public List<String> getJavaScriptSources(final HttpServletRequest request) {
    return Collections.singletonList("/device-web/js/ricoh/common.js");
  }

  public String getScriptSourcePath(final String script) {
    // If module.uriPrefix() returns p, then getScriptSourcePath("x.js") yields
    // "/device-web/js/p/x.js". The prefix comes from the Ricoh-qualified module passed to the
    // constructor.
    return String.format(SCRIPT_PATH_FORMAT, "/device-web", module.uriPrefix(), script);
  }

  public boolean isSupportsAdminLogin() {
    return true;
  }
}
