/*
 * Stands in for the host application server: the toner levels of a printer, per colour, as read at
 * one time.
 */
package com.brarorex.server.lang;

import java.text.NumberFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class TonerInformation {

    /** Toner colours, with the colour names of the Printer MIB's colorant table. */
    public enum TonerColor {
        Black("black"),
        Cyan("cyan"),
        Magenta("magenta"),
        Yellow("yellow");

        private final String snmpColorName;

        TonerColor(String snmpColorName) {
            this.snmpColorName = snmpColorName;
        }

        public String getSnmpColorName() {
            return snmpColorName;
        }
    }

    private final Date time;
    private final Map<TonerColor, TonerLevel> levels = new EnumMap<>(TonerColor.class);

    public TonerInformation(Date time) {
        this.time = time;
    }

    public void setTonerLevel(TonerColor color, TonerLevel level) {
        levels.put(color, level);
    }

    /** Sets the level of a colour as a fraction of full (0 to 1). */
    public void setTonerPercent(TonerColor color, double fraction) {
        levels.put(color, new TonerLevel(fraction));
    }

    /** The level of a colour as a fraction of full; empty when unknown or not read. */
    public Optional<Double> getTonerPercent(TonerColor color) {
        TonerLevel level = levels.get(color);
        return level == null ? Optional.empty() : level.getPercent();
    }

    /** True when a level (or a reason it is unknown) was read for at least one colour. */
    public boolean hasTonerInfo() {
        return !levels.isEmpty();
    }

    /** True when the level of at least one colour could not be read. */
    public boolean hasTonerErrors() {
        return levels.values().stream().anyMatch(l -> l.getError().isPresent());
    }

    /** The levels as text, e.g. "Black: 75%, Cyan: level unknown", percentages in the locale's form (default locale for null). */
    public String getTonerLevelText(@Nullable Locale locale) {
        NumberFormat percent = NumberFormat.getPercentInstance(locale == null ? Locale.getDefault() : locale);
        return levels.entrySet().stream()
                .map(e -> e.getKey().name() + ": " + e.getValue().getPercent().map(percent::format)
                        .orElseGet(() -> e.getValue().getError().map(Object::toString).orElse("")))
                .collect(Collectors.joining(", "));
    }

    @Override
    public String toString() {
        return "TonerInformation{time=" + time + ", levels=" + levels + "}";
    }
}
