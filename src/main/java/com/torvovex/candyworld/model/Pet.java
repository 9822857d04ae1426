/*
 * A Gson model used both for pet data and as a response envelope. ret and error arrive alongside
 * the pet fields, and getStatus maps them to a ResponseStatus. Alternate keys let the same class
 * parse entries using petnickname, likepetnickname, likepetid, peticonurl or petgender. equals
 * compares petId alone.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

public class Pet {

    /**
     * Default means ret was not "fail"; Error covers every failure message not matched more
     * specifically.
     */
    public enum ResponseStatus {
        Default, UnLogin, UnCreate, Maintain, Error
    }

    @SerializedName("ret")
    private String result; //fail

    @SerializedName("error")
    private String error;

    @SerializedName(alternate = {"petnickname", "likepetnickname"}, value = "nickname")
    private String nickname;

    @SerializedName(alternate = {"likepetid"}, value = "petid")
    private String petId;

    @SerializedName(alternate = {"peticonurl"}, value = "iconurl")
    private String iconUrl;

    @SerializedName("imageurl")
    private String imageUrl;

    @SerializedName(alternate = {"petgender"}, value = "gender")
    private int gender; //1-male

    @SerializedName("likecount")
    private int likeCount;

    @SerializedName("experience")
    private int experience;

    @SerializedName("petlat")
    private double lat;

    @SerializedName("petlng")
    private double lng;

    @SerializedName("petlevel")
    private int level;

    @SerializedName("taskhint")
    private String taskHint;

    /**
     * The checks run in order. Any ret other than "fail", including null, gives Default. The exact
     * error texts then select UnLogin or UnCreate, and an error beginning with 系统维护 gives
     * Maintain. For example, ret "fail" with error "user not login" gives UnLogin.
     */
    public ResponseStatus getStatus() {
        if (!"fail".equals(result)) {
            return ResponseStatus.Default;
        } else if ("user not login".equals(error)) {
            return ResponseStatus.UnLogin;
        } else if ("get pet info error.".equals(error)) {
            return ResponseStatus.UnCreate;
        } else if (error != null && error.startsWith("系统维护")) {
            return ResponseStatus.Maintain;
        } else {
            return ResponseStatus.Error;
        }
    }

    public String getError(){
        return error;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPetId() {
        return petId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Two Pets are equal when their petId strings match, so list methods such as contains or
     * indexOf find a pet by id.
     */
    @Override
    public boolean equals(Object pet) {
        if (!(pet instanceof Pet)) {
            return false;
        }
        Pet temp = (Pet) pet;
        if (temp == null) {
            return false;
        } else if (petId.equals(temp.getPetId())) {
            return true;
        }
        return false;
    }

    public int getGender() {
        return gender;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getExperience() {
        return experience;
    }

    public int getLevel() {
        return level;
    }

    public String getTaskHint() {
        return taskHint;
    }
}
