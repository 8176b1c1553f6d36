package com.fennoza.android.api.remote.model;

/**
 * An area of the user. Gson fills the fields from the JSON keys of the same name.
 */
public class RemoteArea extends RemoteModel {

    private String name;
    private int position;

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
}
