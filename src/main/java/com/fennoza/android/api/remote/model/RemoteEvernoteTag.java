package com.fennoza.android.api.remote.model;

/**
 * An Evernote tag of the user; only its id and usn are used.
 */
public class RemoteEvernoteTag extends RemoteModel {

}
