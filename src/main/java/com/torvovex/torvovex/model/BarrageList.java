/*
 * Wraps the barragelist array of a response; getBarrages returns the stored list itself, or null
 * when the key was absent.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BarrageList {
    @SerializedName("barragelist")
    private ArrayList<BarrageItem> barrages;

    public BarrageList() {
    }

    public ArrayList<BarrageItem> getBarrages() {
        return barrages;
    }
}
