package com.pellevik.android.onair.model;

/**
 * Holds two float levels. Setters store any value as given, with no clamping, so negative, NaN or
 * out-of-range levels pass through.
 */
public class Volume {
    private float backstageFan;
    private float fan;

    /**
     * Sets the backstageFan value for this Volume.
     *
     * @param backstageFan
     */
    public void setBackstageFan(float backstageFan) {
        this.backstageFan = backstageFan;
    }

    /**
     * Gets the backstageFan value for this Volume.
     *
     * @return backstageFan
     */
    public float getBackstageFan() {
        return backstageFan;
    }

    /**
     * Sets the fan value for this Volume.
     *
     * @param fan
     */
    public void setFan(float fan) {
        this.fan = fan;
    }

    /**
     * Gets the fan value for this Volume.
     *
     * @return fan
     */
    public float getFan() {
        return fan;
    }
}
