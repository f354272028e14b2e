/* Stands in for the host application server: changes to the settings of held print jobs. */
package com.brarorex.server.lang.ext.device.release;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

public final class PrintSettingUpdates {

    private final Map<PrintSettingType, Object> updates;

    private PrintSettingUpdates(Map<PrintSettingType, Object> updates) {
        this.updates = updates;
    }

    public static Builder builder() {
        return new Builder();
    }

    boolean contains(PrintSettingType type) {
        return updates.containsKey(type);
    }

    @Nullable
    Object get(PrintSettingType type) {
        return updates.get(type);
    }

    @Override
    public String toString() {
        return updates.toString();
    }

    public static final class Builder {
        private final Map<PrintSettingType, Object> updates = new EnumMap<>(PrintSettingType.class);

        /** COPIES takes an Integer, GRAYSCALE and DUPLEX a Boolean, ACCOUNT_INFO an AccountInfo or null (no account). */
        public Builder set(PrintSettingType type, @Nullable Object value) {
            boolean fits = switch (type) {
                case COPIES -> value instanceof Integer copies && copies > 0;
                case GRAYSCALE, DUPLEX -> value instanceof Boolean;
                case ACCOUNT_INFO -> value == null || value instanceof AccountInfo;
            };
            if (!fits) {
                throw new IllegalArgumentException("Invalid value for " + type + ": " + value);
            }
            updates.put(type, value);
            return this;
        }

        public PrintSettingUpdates build() {
            return new PrintSettingUpdates(new EnumMap<>(updates));
        }
    }
}
