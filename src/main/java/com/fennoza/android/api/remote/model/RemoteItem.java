package com.fennoza.android.api.remote.model;

/**
 * An inbox item of the user; collected_at stays the raw string the server sends.
 */
public class RemoteItem extends RemoteModel {

    private String title;
    private String comments;
    private String collected_at;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getCollected_at() {
        return collected_at;
    }

    public void setCollected_at(String collected_at) {
        this.collected_at = collected_at;
    }
}
