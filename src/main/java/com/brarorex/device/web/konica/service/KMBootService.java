/*
 * Builds the list of four absolute URIs the boot page needs uploaded to the device: the logo path
 * from KMCommonService, reset.css, one of two stylesheets chosen by useModernUi, and boot.js, each
 * resolved against baseUrl.
 */
package com.brarorex.device.web.konica.service;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KMBootService {

  private final KMCommonService kmCommonService;

  @Autowired
  public KMBootService(KMCommonService kmCommonService) {

    this.kmCommonService = kmCommonService;
  }

  /**
   * Resources used by the boot page, to be uploaded to the device.
   */
  public Collection<URI> getRequiredResourcesForBootPageToUploadToDevice(
    URI baseUrl,
    String customLogoFilename,
    boolean useModernUi
  ) {

    List<URI> resourcePaths = new ArrayList<>();
    resourcePaths.add(appendToUrl(baseUrl, kmCommonService.getLogoPath(customLogoFilename, useModernUi)));
    // substring(1) drops the leading slash, giving "device-web/css/konica/reset.css".
    resourcePaths.add(appendToUrl(baseUrl, "/device-web".substring(1) + "/css/konica/reset.css"));
    resourcePaths.add(appendToUrl(baseUrl, "/device-web".substring(1) + (useModernUi ? "/css/konica/style-modern.css" : "/css/konica/new-style.css")));
    resourcePaths.add(appendToUrl(baseUrl, "/device-web".substring(1) + "/js/konica/boot.js"));

    return resourcePaths;
  }

  /**
   * removeStart strips one leading slash so the path is appended under the base; for example
   * ".../app" plus "/x.css" yields ".../app/x.css".
   */
  private URI appendToUrl(final URI baseUrl, final String path) {

    UriBuilder uriBuilder = UriBuilder.fromUri(baseUrl);
    return uriBuilder.path(StringUtils.removeStart(path, "/")).build();
  }

}
