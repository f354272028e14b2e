package com.brarorex.device.web.scan;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.DPIEnum;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.OrientationEnum;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.enums.Enum;

/**
 * Scan data that is common to all scanning device types. These only identify the enumerated values
 * which the device supports. Implementations might need to extend this to add their values (Fixnum
 * or objects) where needed.
 *
 */
public class ScanCapabilities {

  /**
   * The getters return these live mutable sets, and capabilities are populated by adding to them.
   * The final modifier only stops the sets from being replaced.
   */
  private final Set<ColorModeEnum> colorModes = new HashSet<>();
  private final Set<DPIEnum> dpis = new HashSet<>();
  private final Set<DuplexModeEnum> duplexModes = new HashSet<>();
  private final Set<OrientationEnum> orientations = new HashSet<>();
  private final Set<FileTypeEnum> fileTypes = new HashSet<>();
  private final Set<PaperSizeEnum> paperSizes = new HashSet<>();

  public Set<ColorModeEnum> getColorModes() {
    return colorModes;
  }

  public Set<DPIEnum> getDpis() {
    return dpis;
  }

  public Set<DuplexModeEnum> getDuplexModes() {
    return duplexModes;
  }

  public Set<OrientationEnum> getOrientations() {
    return orientations;
  }

  public Set<FileTypeEnum> getFileTypes() {
    return fileTypes;
  }

  public Set<PaperSizeEnum> getPaperSizes() {
    return paperSizes;
  }

  /**
   * Snapshots each set into an immutable list, so later additions are not reflected. List order
   * follows HashSet iteration and is not stable. A null element throws NullPointerException, and
   * two enum types sharing a mapping key make build() throw IllegalArgumentException.
   */
  public Map<String, List<? extends Enum>> asMap() {
    final ImmutableMap.Builder<String, List<? extends Enum>> builder = ImmutableMap.builder();
    builder.put(ColorModeEnum.getMappingKey(), ImmutableList.copyOf(colorModes))
        .put(DPIEnum.getMappingKey(), ImmutableList.copyOf(dpis))
        .put(DuplexModeEnum.getMappingKey(), ImmutableList.copyOf(duplexModes))
        .put(FileTypeEnum.getMappingKey(), ImmutableList.copyOf(fileTypes))
        .put(OrientationEnum.getMappingKey(), ImmutableList.copyOf(orientations))
        .put(PaperSizeEnum.getMappingKey(), ImmutableList.copyOf(paperSizes));
    return builder.build();
  }

  /**
   * Get a ToStringBuilder object which can be used to create a String representation of an
   * instance. Child implementations can use this to chain additional fields which are a superset of
   * this one.
   *
   * @return populated ToStringBuilder object as a reference.
   */
  protected ToStringBuilder getToStringBuilder() {
    // Subclasses append their own fields to this builder. toString goes through it so the output
    // covers the subclass fields too.
    return new ToStringBuilder(this)
        .append("colorModes", colorModes)
        .append("dpis", dpis)
        .append("duplexModes", duplexModes)
        .append("orientations", orientations)
        .append("fileTypes", fileTypes)
        .append("paperSizes", paperSizes);
  }

  @Override
  public String toString() {
    return getToStringBuilder().toString();
  }
}
