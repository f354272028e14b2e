/*
 * Turns a device custom value into a map from field ID to its single string value, keeping the
 * custom value's own ID alongside. A null input gives an empty map and a null ID. Fields whose
 * value list does not hold exactly one entry either abort construction with ServiceException or,
 * in the default lenient mode, are logged and left out.
 */
package com.brarorex.device.web.konica;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.konicaminolta.service.extopenapi.CmTypeCustomValue;
import com.konicaminolta.service.extopenapi.CmTypeValueListList;
import com.konicaminolta.service.extopenapi.TypeValueListListValueList;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KMAuthData {

  private static final Logger logger =
      LoggerFactory.getLogger(KMAuthData.class);

  private final Map<String, String> data = Maps.newHashMapWithExpectedSize(6);

  @Nullable
  private final String id;

  public KMAuthData(
    @Nullable
    final CmTypeCustomValue customValue)
      throws ServiceException {

    // The one-argument form, and so toAuthData, uses lenient mode, skipping bad fields instead of
    // throwing.
    this(customValue, true);
  }

  public KMAuthData(
    @Nullable
    final CmTypeCustomValue customValue, final boolean ignoreFieldSize)
      throws ServiceException {

    String id = null;

    if (customValue != null) {
      id = customValue.getID();

      final CmTypeValueListList customValueList = customValue.getValueListList();

      final int valueListListLength = customValueList.getArraySize();

      // Iterates by the reported array size and reads the list by index, so that size value
      // decides how many entries are visited.
      for (int valueListIndex = 0; valueListIndex < valueListListLength; valueListIndex++) {

        final TypeValueListListValueList valueList =
            customValueList
                .getValueList()
                .get(valueListIndex);

        if (valueList.getArraySize() != 1) {
          if (!ignoreFieldSize) {
            throw new ServiceException(
                "Invalid screen field: index=" + valueListIndex + "/id=" + valueList.getID()
                + " value size: " + valueList.getArraySize());
          }

          logger.error("Invalid screen field: index={}/id={}, value size: {}",
              valueListIndex, valueList.getID(), valueList.getArraySize());
        } else {
          // A repeated field ID overwrites the earlier value, since HashMap keeps one entry per
          // key.
          this.data.put(
              valueList.getID(),
              valueList
                  .getValue()
                  .getFirst());
        }
      }
    }
    this.id = id;
  }

  public int size() {

    return this.data.size();
  }

  public Collection<String> names() {

    // Returns the map's key view, whose order HashMap does not define.
    return this.data.keySet();
  }

  public Collection<String> namesWithValues() {

    // Keeps only names whose value is neither null nor empty, so a field sent blank counts in size
    // but not here.
    return names()
        .stream()
        .filter(name -> !Strings.isNullOrEmpty(this.data.get(name)))
        .collect(Collectors.toList());
  }

  @Nullable
  public String get(final String key) {

    return this.data.get(key);
  }

  public static KMAuthData toAuthData(
    final CmTypeCustomValue value)
      throws ServiceException {

    return new KMAuthData(value);
  }

  @Nullable
  public String getId() {
    return this.id;
  }
}
