package com.fennoza.android.api.remote.model;

/**
 * The container of the actions outside any project; only its id and usn are used.
 */
public class RemoteSingleContainer extends RemoteModel {

}
