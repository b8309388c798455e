package dev.garlavik.api;

/**
 * Public extension surface for Applied Causality.
 */
public final class GarlaVikAPI {
    /**
     * Version number of this public extension surface.
     */
    public static final int API_VERSION = 1;

    /**
     * No instances; this class only holds constants.
     */
    private GarlaVikAPI() {
    }
}
