/*
 * A Gson container for four lists: posts, activity items, pets and treasure boxes. Each is read
 * from its own key and returned directly, so a list missing from the JSON comes back null.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HomeData {
    @SerializedName("infolist")
    private ArrayList<Feed> infos;

    @SerializedName("activitylist")
    private ArrayList<ActivityItem> activities;

    @SerializedName("petlist")
    private ArrayList<Pet> pets;

    @SerializedName("treasurelist")
    private ArrayList<TreasureBox> treasures;

    public ArrayList<TreasureBox> getTreasures() {
        return treasures;
    }

    public ArrayList<Pet> getPets() {
        return pets;
    }

    public ArrayList<ActivityItem> getActivities() {
        return activities;
    }

    public ArrayList<Feed> getInfos() {
        return infos;
    }
}
