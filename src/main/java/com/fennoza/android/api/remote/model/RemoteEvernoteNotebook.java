/*
 * Holds one notebook's name, guid and default flag with getters and setters. The guid is its own
 * string, apart from the id that RemoteModel keeps.
 */
package com.fennoza.android.api.remote.model;

/**
 * An Evernote notebook linked to the user.
 */
public class RemoteEvernoteNotebook extends RemoteModel {

    private String name;
    private String guid;
    /**
     * false unless set.
     */
    private boolean defaultNotebook;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public boolean isDefaultNotebook() {
        return defaultNotebook;
    }

    public void setDefaultNotebook(boolean defaultNotebook) {
        this.defaultNotebook = defaultNotebook;
    }
}
