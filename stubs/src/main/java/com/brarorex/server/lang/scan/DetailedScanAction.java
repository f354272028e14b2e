/* Stands in for the host application server: an integrated scan action with its field pages and scan settings. */
package com.brarorex.server.lang.scan;

import biz.papercut.pcng.util.tuple.Pair;
import com.brarorex.server.lang.scan.template.Field;
import com.brarorex.server.lang.scan.template.Page;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DetailedScanAction extends BasicScanAction {

    private static final long serialVersionUID = 1L;

    private final List<Page> pages;
    private final ScanActionSettings settings;
    private final Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> settingsOptions;
    private final Map<String, String> settingsLabels;
    private final boolean phonebookSupported;

    public DetailedScanAction(long id, String label, String type, boolean enabled, List<Page> pages,
                              ScanActionSettings settings,
                              Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> settingsOptions,
                              Map<String, String> settingsLabels, boolean phonebookSupported) {
        super(id, label, type, enabled);
        this.pages = List.copyOf(pages);
        this.settings = settings;
        this.settingsOptions = Map.copyOf(settingsOptions);
        this.settingsLabels = Map.copyOf(settingsLabels);
        this.phonebookSupported = phonebookSupported;
    }

    public int getFieldPageCount() {
        return pages.size();
    }

    public boolean isMultiPage() {
        return pages.size() > 1;
    }

    /** The page at a zero-based index; empty when out of range. */
    public Optional<Page> getPage(int index) {
        return index >= 0 && index < pages.size() ? Optional.of(pages.get(index)) : Optional.empty();
    }

    public List<Field> getAllFields() {
        return pages.stream().flatMap(p -> p.getFields().stream()).toList();
    }

    public ScanActionSettings getSettings() {
        return settings;
    }

    /** For each setting (by mapping key) the values offered, with their labels. */
    public Map<String, List<Pair<? extends org.apache.commons.lang.enums.Enum, String>>> getSettingsOptions() {
        return settingsOptions;
    }

    /** For each setting (by mapping key) its label. */
    public Map<String, String> getSettingsLabels() {
        return settingsLabels;
    }

    public boolean isPhonebookSupported() {
        return phonebookSupported;
    }

    // --- konica ---
    /** The fields of all pages as a device shows them, in page order. */
    public java.util.Set<ScanActionField> getFields() {
        java.util.Set<ScanActionField> fields = new java.util.LinkedHashSet<>();
        getAllFields().forEach(f -> fields.add(new ScanActionField(f.getId(), true, f.getLabel(), f.getValue())));
        return fields;
    }
}
