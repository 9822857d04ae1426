/*
 * A Gson model wrapping the "petlist" array; when that key is absent, size is 0 and getPet returns
 * null.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PetList {
    @SerializedName("petlist")
    private ArrayList<Pet> pets;

    public int size() {
        return pets == null ? 0 : pets.size();
    }

    public Pet getPet(int index) {
        return pets == null ? null : pets.get(index);
    }
}
