/*
 * A Gson model of one post. It holds the author pet's fields, a time string, address or distance
 * text, counts stored as strings, content, an image, coordinates, comments and liking pets. getDay
 * and getMonth cut their values out of the time string by character position, and getLikePetNames
 * builds a summary of the pets that liked the post. Both list getters create and store an empty
 * list on demand, so callers can add to them without null checks. petId and liked have setters so
 * they can change after parsing.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Feed {
    private final static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @SerializedName("infoid")
    private String infoId;

    @SerializedName("infopetid")
    private String petId;

    @SerializedName("infopetnickname")
    private String petNickname;

    @SerializedName("infopeticonurl")
    private String petIconUrl;

    @SerializedName("infopetlevel")
    private String petLevel;

    @SerializedName("infotime")
    private String time;

    /**
     * The same field takes either "infoaddress" or "infodistance", whichever the JSON carries.
     */
    @SerializedName(alternate = {"infodistance"}, value = "infoaddress")
    private String address;

    /**
     * The counts are kept as strings and returned exactly as received.
     */
    @SerializedName("likecount")
    private String likeCount;

    @SerializedName("commentcount")
    private String commentCount;

    @SerializedName("infocontent")
    private String content;

    @SerializedName("infoimageurl")
    private String imageUrl;

    @SerializedName("infolat")
    private float lat;

    @SerializedName("infolng")
    private float lng;

    @SerializedName("commentlist")
    private ArrayList<Comment> comments;

    @SerializedName("likepetlist")
    private ArrayList<Pet> likePets;

    @SerializedName("islike")
    private boolean liked;

    public String getInfoId() {
        return infoId;
    }

    public void setPetId(String id){
        this.petId = id;
    }

    public void setLiked(boolean like){
        this.liked = like;
    }

    public String getContent() {
        return content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * For text shaped yyyy-MM-dd HH:mm:ss, characters 8 and 9 are the day, returned with any
     * leading zero kept, as in "07".
     */
    public String getDay() {
        // The text must be longer than 10 characters; null or shorter text gives "".
        if (time != null && time.length() > 10) {
            return time.substring(8, 10);
        }
        return "";
    }

    public String getMonth() {
        if (time != null && time.length() > 10) {
            // parseInt drops the leading zero, so a month part "03" becomes "3" followed by the 月
            // suffix.
            return Integer.parseInt(time.substring(5, 7)) + "月";
        }
        return "";
    }

    public String getAddress() {
        return address;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public String getPetNickname() {
        return petNickname;
    }

    public String getPetIconUrl() {
        return petIconUrl;
    }

    public String getPetLevel() {
        return petLevel;
    }

    public String getPetId() {
        return petId;
    }

    public boolean isLiked() {
        return liked;
    }

    /**
     * The new list is stored on the Feed, so items added through the returned reference persist.
     */
    public ArrayList<Comment> getComments() {
        if (comments == null) {
            comments = new ArrayList<>();
        }
        return comments;
    }

    public ArrayList<Pet> getLikePets() {
        if (likePets == null) {
            likePets = new ArrayList<>();
        }
        return likePets;
    }

    /**
     * The count comes first, then the nicknames: likers A, B and C give "3 A, B, C", and no likers
     * give "0 " with its trailing space.
     */
    public String getLikePetNames() {
        if (likePets == null) {
            likePets = new ArrayList<>();
        }
        StringBuilder builder = new StringBuilder(likePets.size() + " ");
        int size = likePets.size();
        for (int k = 0; k < size; k++) {
            builder.append(likePets.get(k).getNickname());
            // The separator goes only between names, never after the last one.
            if (k != size - 1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    public float getLat() {
        return lat;
    }

    public float getLng() {
        return lng;
    }
}
