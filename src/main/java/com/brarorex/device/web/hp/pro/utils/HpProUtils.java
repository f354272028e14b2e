package com.brarorex.device.web.hp.pro.utils;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredInterface;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpProUtils {
  /**
   * Matched exactly and case-sensitively against each interface's manifest URI, including the
   * leading slash.
   */
  private static final String HP_PRO_CONFIG_MANIFEST_XML = "/OXPdPro/OXPdProConfigManifest.xml";
  private static final Logger logger = LoggerFactory.getLogger(HpProUtils.class);

  private HpProUtils() {}

  /**
   * Detect if the device requires an HP OPS server.
   *
   * @return true if the device requires an HP OPS server and false if it doesn't.
   */
  public static boolean requiresHpOpsServer(OXPdDiscoveryTree discoveryTree) {
    // A null interface list is logged and treated as not needing an OPS server.
    if (discoveryTree.getDiscoveredInterfaces() == null) {
      logger.error("DiscoveredInterfaces is null. Unable to verify if device requires an HP OPS "
          + "server");
      return false;
    }

    // True if any discovered interface has this manifest. Objects.equals lets null URIs simply not
    // match.
    return discoveryTree
        .getDiscoveredInterfaces()
        .getDiscoveredInterface()
        .stream()
        .map(DiscoveredInterface::getManifestUri)
        .anyMatch(uri -> Objects.equals(uri, HP_PRO_CONFIG_MANIFEST_XML));
  }
}
