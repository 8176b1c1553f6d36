package com.fennoza.android.api.remote.model;

/**
 * The recurrence of an action: every how many units, and the unit.
 */
public class RemoteRecurring {

    private int every;
    private String unit;

    public int getEvery() {
        return every;
    }

    public void setEvery(int every) {
        this.every = every;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
