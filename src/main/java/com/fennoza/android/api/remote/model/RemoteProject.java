package com.fennoza.android.api.remote.model;

/**
 * A project of the user; area_id is the remote id of its area.
 */
public class RemoteProject extends RemoteModel {

    private String name;
    private int position;
    private String area_id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getArea_id() {
        return area_id;
    }

    public void setArea_id(String area_id) {
        this.area_id = area_id;
    }
}
