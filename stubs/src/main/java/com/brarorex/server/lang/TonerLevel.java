/*
 * Stands in for the host application server: one toner's level as read from a printer, either a
 * fraction of full (0 to 1) or the reason it could not be read.
 */
package com.brarorex.server.lang;

import java.util.Optional;

public final class TonerLevel {

    /** Why a level could not be given as a fraction. */
    public enum TonerLevelError {
        LEVEL_UNKNOWN("level unknown"),
        CAPACITY_UNKNOWN("capacity unknown"),
        LEVEL_SOME_TONER("some toner left");

        private final String text;

        TonerLevelError(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final Double fraction;
    private final TonerLevelError error;

    /** A level as a fraction of full, 0 to 1. */
    public TonerLevel(double fraction) {
        this.fraction = fraction;
        this.error = null;
    }

    public TonerLevel(TonerLevelError error) {
        this.fraction = null;
        this.error = error;
    }

    /** The level as a fraction of full (0.75 is three quarters), empty for an error. */
    public Optional<Double> getPercent() {
        return Optional.ofNullable(fraction);
    }

    public Optional<TonerLevelError> getError() {
        return Optional.ofNullable(error);
    }

    @Override
    public String toString() {
        return fraction != null ? String.valueOf(fraction) : error.toString();
    }
}
