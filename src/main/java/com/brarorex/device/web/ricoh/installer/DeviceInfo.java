/*
 * Holds the system fields parsed from a device and maps its display kind, compared
 * case-insensitively, to a panel generation.
 */
package com.brarorex.device.web.ricoh.installer;

public record DeviceInfo(String serialNumber, String modelName, String displayKind, String displaySize) {

  public enum DeviceGeneration {
    G2,
    G2P5,
    G3
  }

  /**
   * Returns null for a null or unrecognized display kind; for example, "MLPanelG2.5" lowercases to
   * mlpanelg2.5 and gives G2P5.
   */
  public DeviceGeneration getGeneration() {
    if (displayKind == null) {
      return null;
    }
    DeviceGeneration generation;
    switch (displayKind.toLowerCase()) {
      case "mlpanelg2":
        generation = DeviceGeneration.G2;
        break;
      case "mlpanelg2.5":
        generation = DeviceGeneration.G2P5;
        break;
      case "mlpanelg3":
        generation = DeviceGeneration.G3;
        break;
      default:
        generation = null;
    }
    return generation;
  }
}
