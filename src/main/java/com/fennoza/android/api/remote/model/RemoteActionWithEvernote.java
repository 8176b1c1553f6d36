/*
 * Extends RemoteAction with a single EvernoteId reference that stays null until it is set.
 */
package com.fennoza.android.api.remote.model;

public class RemoteActionWithEvernote extends RemoteAction {
	
	private EvernoteId evernote_note;

	public EvernoteId getEvernote_note() {
		return evernote_note;
	}

	public void setEvernote_note(EvernoteId evernote_note) {
		this.evernote_note = evernote_note;
	}

}
