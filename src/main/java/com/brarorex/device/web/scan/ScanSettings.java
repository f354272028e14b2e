package com.brarorex.device.web.scan;

import com.brarorex.server.lang.scan.template.Field;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Adds a scan action ID and free-form field values on top of the job settings.
 */
public interface ScanSettings extends ScanJobSettings {

    Optional<Long> getScanActionId();

    void setScanActionId(Long scanActionId);

    Map<String, String> getJobFields();

    void setJobFieldValue(String fieldId, String value);

    void setJobFieldValues(Map<String, String> fieldValues);

    /**
     * Loop through a list of {@link Field}s and use their
     * IDs to set the user session field values to the default on the device
     *
     * @param fields list of fields to use
     */
    void resetFieldValuesToDefault(Collection<Field> fields);

    void reset();

    ScanSettings copy();

    /**
     * Unlike the ScanJobSettings overload, this one also carries the field values and the action
     * ID.
     */
    void merge(final ScanSettings settings);

}
