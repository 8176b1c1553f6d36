/*
 * Groups one batch of entity changes into paired lists. For each kind (contexts, projects, areas,
 * actions, delegated users, Evernote notes, notebooks and tags, and items) one list holds current
 * records and an expunged_ list holds removed ones. The fields are public and also have
 * getter/setter pairs, so direct access and the accessors read and write the same references.
 * evernote_integration and single_action_container are single objects rather than lists. No member
 * is initialized here, so each starts null, and iterating a list that was never set throws
 * NullPointerException.
 */
package com.fennoza.android.api.remote.model;

import java.util.List;

public class RemoteUserChanges extends RemoteModel {

	/**
	 * Each list and its expunged_ partner share an element type, so a removed record comes in the
	 * same shape as a live one rather than as a bare id.
	 */
	public List<RemoteContext> contexts;
	public List<RemoteContext> expunged_contexts;
	public List<RemoteProject> projects;
	public List<RemoteProject> expunged_projects;
	public List<RemoteArea> areas;
	public List<RemoteArea> expunged_areas;
	/**
	 * Declared as RemoteAction, so a subtype such as RemoteActionWithEvernote can sit in this
	 * list, but readers see only the base type unless they cast.
	 */
	public List<RemoteAction> actions;
	public List<RemoteAction> expunged_actions;
	public List<RemoteDelegatedUser> delegated_users;
	public List<RemoteDelegatedUser> expunged_delegated_users;
	public List<RemoteEvernoteNote> evernote_notes;
	public List<RemoteEvernoteNote> expunged_evernote_notes;
	/**
	 * Unlike its neighbours this is a single object with no expunged_ counterpart, so there is no
	 * list form for removing it.
	 */
	public RemoteEvernoteIntegration evernote_integration;
	public List<RemoteEvernoteNotebook> evernote_notebooks;
	public List<RemoteEvernoteNotebook> expunged_evernote_notebooks;
	public List<RemoteEvernoteTag> evernote_tags;
	public List<RemoteEvernoteTag> expunged_evernote_tags;
	public List<RemoteItem> items;
	public List<RemoteItem> expunged_items;
	/**
	 * Also a single object with no expunged_ partner; it remains null unless assigned through the
	 * setter or the public field.
	 */
	public RemoteSingleContainer single_action_container;
	
	/**
	 * Specialized getter to return the contexts list
	 * @return List<RemoteContext> contexts
	 */
	public List<RemoteContext> getContexts() {
		return contexts;
	}
	
	/**
	 * Specialized setter to set the contexts list
	 * @param contexts list java object
	 */
	public void setContexts(List<RemoteContext> contexts) {
		// Assigns the caller's list reference directly, so later changes to that list are visible
		// through both this getter and the public field.
		this.contexts = contexts;
	}
	
	/**
	 * Specialized getter, to return the expunged contexts list
	 */
	public List<RemoteContext> getExpunged_contexts(){
		return expunged_contexts;
	}
	
	/**
	 * Specialized setter, to set the expunged contexts list
	 */
	public void setExpunged_contexts(List<RemoteContext> expunged_contexts){
		this.expunged_contexts = expunged_contexts;
	}
	
	/**
	 * Returns the public field unchanged; null means neither the setter nor any direct assignment
	 * has filled it.
	 */
	public RemoteSingleContainer getSingle_action_container(){
		return single_action_container;
	}
	
	public void setSingle_action_container(RemoteSingleContainer single_action_container){
		this.single_action_container = single_action_container;
	}
	
	public List<RemoteProject> getProjects() {
		return projects;
	}
	
	public void setProjects(List<RemoteProject> projects){
		this.projects = projects;
	}
	
	public List<RemoteProject> getExpunged_projects(){
		// The this. prefix changes nothing here; it is the same public field that other code may
		// also assign directly, bypassing the setter.
		return this.expunged_projects;
	}
	
	public void setExpunged_projects(List<RemoteProject> expunged_projects){
		this.expunged_projects = expunged_projects;
	}
	
	public List<RemoteArea> getAreas(){
		return this.areas;
	}
	
	public void setAreas(List<RemoteArea> areas){
		this.areas = areas;
	}
	
	public List<RemoteArea> getExpunged_areas(){
		return this.expunged_areas;
	}
	
	public void setExpunged_areas(List<RemoteArea> expunged_areas){
		this.expunged_areas = expunged_areas;
	}
	
	public List<RemoteAction> getActions(){
		// Returns the live list, so removing entries from it also changes what every other holder
		// of this object sees.
		return actions;
	}
	
	public void setActions(List<RemoteAction> actions){
		this.actions = actions;
	}
	
	public List<RemoteAction> getExpunged_actions(){
		return expunged_actions;
	}
	
	public void setExpunged_actions(List<RemoteAction> expunged_actions){
		// Whatever list is passed replaces the previous one outright; nothing merges with or
		// appends to the earlier contents.
		this.expunged_actions = expunged_actions;
	}
	
	public List<RemoteDelegatedUser> getDelegated_users(){
		return delegated_users;
	}
	
	public void setDelegated_users(List<RemoteDelegatedUser> delegated_users){
		this.delegated_users = delegated_users;
	}
	
	public List<RemoteDelegatedUser> getExpunged_delegated_users(){
		return expunged_delegated_users;
	}
	
	public void setExpunged_delegated_users(List<RemoteDelegatedUser> expunged_delegated_users){
		this.expunged_delegated_users = expunged_delegated_users;
	}
	
	public List<RemoteEvernoteNote> getEvernote_notes(){
		return evernote_notes;
	}
	
	public void setEvernote_notes(List<RemoteEvernoteNote> evernote_notes){
		this.evernote_notes = evernote_notes;
	}
	
	public List<RemoteEvernoteNote> getExpunged_evernote_notes(){
		return expunged_evernote_notes;
	}
	
	public void setExpunged_evernote_notes(List<RemoteEvernoteNote> expunged_evernote_notes){
		this.expunged_evernote_notes = expunged_evernote_notes;
	}
	
	public RemoteEvernoteIntegration getEvernote_integration(){
		// May be null both when no integration data was set and when it was explicitly cleared,
		// and the two cases look the same here.
		return evernote_integration;
	}
	
	public void setEvernote_integration(RemoteEvernoteIntegration evernote_integration){
		this.evernote_integration = evernote_integration;
	}
	
	public List<RemoteEvernoteNotebook> getEvernote_notebooks(){
		return evernote_notebooks;
	}
	
	public void setEvernote_notebooks(List<RemoteEvernoteNotebook> evernote_notebooks){
		this.evernote_notebooks = evernote_notebooks;
	}
	
	public List<RemoteEvernoteNotebook> getExpunged_evernote_notebooks(){
		return expunged_evernote_notebooks;
	}
	
	public void setExpunged_evernote_notebooks(List<RemoteEvernoteNotebook> expunged_evernote_notebooks){
		this.expunged_evernote_notebooks = expunged_evernote_notebooks;
	}
	
	public List<RemoteEvernoteTag> getEvernote_tags(){
		return evernote_tags;
	}
	
	public void setEvernote_tags(List<RemoteEvernoteTag> evernote_tags){
		this.evernote_tags = evernote_tags;
	}
	
	public List<RemoteEvernoteTag> getExpunged_evernote_tags(){
		return expunged_evernote_tags;
	}
	
	public void setExpunged_evernote_tags(List<RemoteEvernoteTag> expunged_evernote_tags){
		this.expunged_evernote_tags = expunged_evernote_tags;
	}
	
	public List<RemoteItem> getItems(){
		return items;
	}
	
	public void setItems(List<RemoteItem> items){
		this.items = items;
	}
	
	public List<RemoteItem> getExpunged_items(){
		// Like the other expunged_ getters, this returns null rather than an empty list when
		// nothing was assigned.
		return expunged_items;
	}
	
	public void setExpunged_items(List<RemoteItem> expunged_items){
		this.expunged_items = expunged_items;
	}
	
	
	
	
	
}
