/*
 * Accumulates pages of article items and tracks whether paging is over. append adds a page's
 * items, while an empty or null page sets reachedEnd, which isEnd reports. getLastArticleId gives
 * the id of the last item loaded, or null before any.
 */
package com.torvovex.torvovex.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ArticleList implements Serializable {
    @SerializedName("articlelist")
    private ArrayList<ArticleItem> articles;
    private boolean reachedEnd;

    public ArticleList() {
    }

    public int getCount() {
        return articles == null ? 0 : articles.size();
    }

    public ArticleItem getArticle(int position) {
        return articles == null ? null : articles.get(position);
    }

    /**
     * Only the page's items are copied; the page's own reachedEnd flag is ignored.
     */
    public void append(ArticleList list) {
        if (list == null || list.getCount() == 0) {
            reachedEnd = true;
        } else {
            if (articles == null) {
                articles = new ArrayList<>();
            }
            articles.addAll(list.articles);
        }
    }

    public String getLastArticleId() {
        return articles == null || articles.isEmpty() ? null : articles.get(articles.size() - 1).getId();
    }

    public boolean isEnd() {
        return reachedEnd;
    }

}
