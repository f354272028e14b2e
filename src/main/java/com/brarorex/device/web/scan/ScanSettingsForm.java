/*
 * Scan job settings that also keep localized labels for paper sizes, so the chosen size can be
 * shown by its label.
 */
package com.brarorex.device.web.scan;

import biz.papercut.pcng.util.tuple.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ScanSettingsForm extends ScanJobSettingsImpl {
    private static final long serialVersionUID = 2979478177612577167L;

    private final Map<org.apache.commons.lang.enums.Enum, String> paperSizes = new HashMap<>();

    /**
     * A later call overwrites labels for the same enum. A list holding the same enum twice makes
     * toMap throw before anything is added. Returns this for chaining.
     */
    public ScanSettingsForm addPaperSizes(final List<Pair<? extends org.apache.commons.lang.enums.Enum, String>> paperSizes) {
        this.paperSizes.putAll(paperSizes.stream().collect(Collectors.toMap(Pair::get0, Pair::get1)));
        return this;
    }

    /**
     * Re-keys the labels by enum name for callers that work with strings.
     */
    public Map<String, String> getPaperSizes() {
        return paperSizes.entrySet().stream()
                .collect(Collectors.toMap(entry -> entry.getKey().getName(), Map.Entry::getValue));
    }


    /**
     * Gives the registered label for the current paper size, falls back to its display name when
     * none is registered, and returns null when no size is set.
     */
    public String getLocalizedPaperSize() {
        return Optional.ofNullable(getPaperSize())
                .map(paperSize -> paperSizes.getOrDefault(paperSize, paperSize.getDisplayName()))
                .orElse(null);
    }
}
