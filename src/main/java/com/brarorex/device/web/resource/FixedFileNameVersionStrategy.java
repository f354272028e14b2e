/*
 * Reports one fixed version, given at construction, for every static resource regardless of its
 * content. The file-name path strategy inserts that version into resource file names.
 */
package com.brarorex.device.web.resource;

import org.springframework.core.io.Resource;
import org.springframework.web.servlet.resource.AbstractVersionStrategy;

public class FixedFileNameVersionStrategy extends AbstractVersionStrategy {

  private final String version;

  private static class PrivateFileNameVersionPathStrategy
      extends FileNameVersionPathStrategy {
  }

  public FixedFileNameVersionStrategy(final String version) {
    super(new PrivateFileNameVersionPathStrategy());
    this.version = version;
  }

  @Override
  public String getResourceVersion(final Resource resource) {
    // The resource is ignored, so all resources change version together only when a new instance
    // is created with a different string.
    return this.version;
  }
}
