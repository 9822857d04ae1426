/*
 * A Gson model of one pet's paged post list, with the author fields at the top level. mergeInfos
 * appends later pages and flags the end on an empty one. findInfo and removeInfo match posts by
 * infoId. flatten turns the posts into one mixed display list, placing each Feed before its
 * comments and closing each group with an "" marker.
 */
package com.torvovex.candyworld.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 一个宠物动态列表，包括一个宠物的信息，以及多个info
 */
public class PetFeed {

    @SerializedName("infopetid")
    private String petId;

    @SerializedName("infopetnickname")
    private String nickname;

    @SerializedName("infopeticonurl")
    private String iconUrl;

    @SerializedName("infopetlevel")
    private int level;

    /**
     * Stays null when the key is absent; the count and lookup methods treat null as empty.
     */
    @SerializedName("infolist")
    private ArrayList<Feed> infoList = null;

    private boolean end;

    public int getInfoCount() {
        return infoList == null ? 0 : infoList.size();
    }

    public Feed getInfo(int index) {
        // No bounds check beyond the one ArrayList performs itself.
        return infoList == null ? null : infoList.get(index);
    }

    /**
     *  移除一个info
     * @param infoId 选定的infoid
     * @return info对象
     */
    public Feed removeInfo(String infoId) {
        // Iterator.remove allows removal during the scan; only the first match is removed, and any
        // later post with the same id stays.
        if (infoList == null || infoId == null) {
            return null;
        }
        Iterator<Feed> iterator = infoList.iterator();
        while (iterator.hasNext()) {
            Feed item = iterator.next();
            if (infoId.equals(item.getInfoId())) {
                iterator.remove();
                return item;
            }
        }
        return null;
    }

    public void mergeInfos(PetFeed infos) {
        // A null or empty page sets end and adds nothing.
        if (infos == null || infos.getInfoCount() == 0) {
            end = true;
        } else {
            if (infoList == null) {
                infoList = new ArrayList<>();
            }
            infoList.addAll(infos.infoList);
        }
    }

    public Feed findInfo(String infoId) {
        if (infoList == null || infoId == null) {
            return null;
        }
        for (Feed item : infoList) {
            if (infoId.equals(item.getInfoId())) {
                return item;
            }
        }
        return null;
    }

    public String getLastInfoId() {
        // Returns the id of the last stored post, which comes from the most recently merged page.
        return infoList == null || infoList.isEmpty() ? null : infoList.get(infoList.size() - 1).getInfoId();
    }

    public boolean isEnd() {
        return end;
    }

    public String getPetId(){
        return petId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns a raw list mixing Feed, Comment and String elements. Two posts, the first with
     * comments C1 and C2 and the second with none, give [F1, C1, C2, "", F2, ""], six elements in
     * all.
     */
    public ArrayList flatten() {
        ArrayList list = new ArrayList();
        if (infoList == null) {
            return list;
        }
        for (Feed item : infoList) {
            item.setPetId(petId); //此处更新该Feed的petId
            list.add(item);
            // getComments creates the list if missing, so the loop below needs no null check.
            ArrayList<Comment> comments = item.getComments();
            for (Comment comment : comments) {
                // This writes into the stored Comment objects, so every later flatten call repeats
                // the same assignment.
                comment.setInfoId(item.getInfoId());
            }
            list.addAll(comments);
            // The empty string closes each post's group of rows.
            list.add("");
        }
        return list;
    }
}
