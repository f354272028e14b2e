/*
 * Per-session scan settings that add a selected scan action id and a map of job field values to
 * the enum options inherited from ScanJobSettingsImpl. Spring creates one instance per HTTP
 * session and injects it through a JDK interface proxy, so dependents must refer to it by an
 * interface such as ScanSettings. Field values build up across calls until reset. reset clears the
 * action id and the fields but leaves the enum options untouched.
 */
package com.brarorex.device.web.scan;

import com.brarorex.server.lang.scan.template.Field;
import com.brarorex.server.lang.scan.template.TableOptionField;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "session", proxyMode = ScopedProxyMode.INTERFACES)
public class ScanSettingsImpl extends ScanJobSettingsImpl implements ScanSettings {
    private static final long serialVersionUID = -3197476897458455792L;

    @Nullable
    private Long scanActionId;

    /**
     * Keyed by field id; each TableOptionField also gets a second entry whose key is its id plus
     * _displayValue.
     */
    private final Map<String, String> scanActionFields;



    public ScanSettingsImpl() {
        this.scanActionFields = new HashMap<>();
    }



    @Override
    public Optional<Long> getScanActionId() {
        return Optional.ofNullable(scanActionId);
    }

    @Override
    public void setScanActionId(final Long scanActionId) {
        this.scanActionId = scanActionId;
    }

    @Override
    public Map<String, String> getJobFields() {
        // A read-only live view, so later changes made through the setters show through it.
        return Collections.unmodifiableMap(scanActionFields);
    }

    @Override
    public void setJobFieldValue(final String fieldId, final String value) {
        scanActionFields.put(fieldId, value);
    }

    @Override
    public void setJobFieldValues(final Map<String, String> fieldValues) {
        scanActionFields.putAll(fieldValues);
    }

    @Override
    public void resetFieldValuesToDefault(Collection<Field> fields) {
        if (fields.isEmpty()) {
            return;
        }

        // Adds or overwrites entries only for the given fields and leaves other stored values in
        // place. Example: a TableOptionField with id region yields keys region and
        // region_displayValue.
        fields.forEach((f) -> {
            scanActionFields.put(f.getId(), f.getValue());
            if (f instanceof TableOptionField) {
                scanActionFields.put(f.getId() + "_displayValue",
                        ((TableOptionField) f).getDisplayValue());
            }
        });
    }

    @Override
    public void reset() {
        scanActionId = null;
        scanActionFields.clear();
    }

    @Override
    public String toString() {
        return "ScanSettingsImpl{"
                + "scanActionId=" + scanActionId
                + ", scanActionFields=" + scanActionFields
                + ", duplexMode=" + duplexMode
                + ", colorMode=" + colorMode
                + ", fileType=" + fileType
                + ", dpi=" + dpi
                + ", orientation=" + orientation
                + ", paperSize=" + paperSize
                + ", keepSingleFile=" + keepSingleFile
                + '}';
    }

    @Override
    public ScanSettings copy() {
        ScanSettingsImpl copy = new ScanSettingsImpl();
        copy.scanActionFields.putAll(scanActionFields);
        copy.scanActionId = this.scanActionId;
        // Resolves to merge(ScanSettings), which copies the enum options and repeats the field and
        // id copy above.
        copy.merge(this);
        return copy;
    }

    @Override
    public void merge(ScanSettings settings) {
        // The cast selects the inherited overload; calling merge(settings) directly would pick
        // this method again and recurse without end.
        merge((ScanJobSettings) settings);
        // Additive: keys missing from settings are kept, and the action id is replaced only when
        // settings has one.
        scanActionFields.putAll(settings.getJobFields());
        settings.getScanActionId().ifPresent(this::setScanActionId);
    }
}
