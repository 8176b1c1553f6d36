package com.fennoza.android.api.remote.model;

/**
 * Base of every synced element: the remote id and usn the server gives it, and the local row id,
 * which is never sent to the server.
 */
public class RemoteModel {

    private String id;
    private int usn;
    private transient String localId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getUsn() {
        return usn;
    }

    public void setUsn(int usn) {
        this.usn = usn;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }
}
