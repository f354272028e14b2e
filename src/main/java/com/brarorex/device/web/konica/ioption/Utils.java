/*
 * Copies each entry of the request's "it" map attribute into its own request attribute,
 * overwriting any existing attribute with the same name.
 */
package com.brarorex.device.web.konica.ioption;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.Set;

public class Utils {
  public static void unfoldIt(HttpServletRequest request) {
    @SuppressWarnings("unchecked")
    Map<String,Object> it = (Map<String,Object>)request.getAttribute("it");
    for (Map.Entry<String,Object> attr : it.entrySet()) {
      request.setAttribute(attr.getKey(), attr.getValue());
    }
  }
}
