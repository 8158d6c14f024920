package com.raltanex.util;

/**
 * Metric to imperial conversions for distances and speeds.
 */
public class Unit {

    private static final double MILES_PER_KM = 0.621371192;

    public static double km2miles(double km) {
        return km * MILES_PER_KM;
    }

    public static double Kmh2Mph(double kmh) {
        return kmh * MILES_PER_KM;
    }
}
