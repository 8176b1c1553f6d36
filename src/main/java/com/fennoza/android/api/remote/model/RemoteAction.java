/*
 * Holds one action with a getter and setter for each field; nothing is checked or derived. Its
 * area, container and delegated user are referred to by remote id strings, not by nested objects.
 * Recurrence and contexts are nested objects. updated_at and due_date stay the strings they were
 * set to and are not parsed here. The id and usn come from RemoteModel.
 */
package com.fennoza.android.api.remote.model;

import java.util.List;

/**
 * An action of the user. The id fields hold remote ids of its area, container and delegated user.
 */
public class RemoteAction extends RemoteModel {

    private String title;
    /**
     * Left at 0, like container_position, when never set.
     */
    private int position;
    private String comments;
    private String linked_actions_group_id;
    /**
     * Both flags default to false when never set.
     */
    private boolean completed;
    private String updated_at;
    private String area_id;
    private String container_id;
    private int container_position;
    private String delegated_user_id;
    private String due_date;
    private boolean next;
    /**
     * RemoteRecurring is not a RemoteModel, so it carries no id or usn of its own; null when never
     * set.
     */
    private RemoteRecurring recurring;
    /**
     * The getter returns this same list object, so changes to it change the action; null when
     * never set.
     */
    private List<RemoteContext> contexts;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getLinked_actions_group_id() {
        return linked_actions_group_id;
    }

    public void setLinked_actions_group_id(String linked_actions_group_id) {
        this.linked_actions_group_id = linked_actions_group_id;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getArea_id() {
        return area_id;
    }

    public void setArea_id(String area_id) {
        this.area_id = area_id;
    }

    public String getContainer_id() {
        return container_id;
    }

    public void setContainer_id(String container_id) {
        this.container_id = container_id;
    }

    public int getContainer_position() {
        return container_position;
    }

    public void setContainer_position(int container_position) {
        this.container_position = container_position;
    }

    public String getDelegated_user_id() {
        return delegated_user_id;
    }

    public void setDelegated_user_id(String delegated_user_id) {
        this.delegated_user_id = delegated_user_id;
    }

    public String getDue_date() {
        return due_date;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public boolean isNext() {
        return next;
    }

    public void setNext(boolean next) {
        this.next = next;
    }

    public RemoteRecurring getRecurring() {
        return recurring;
    }

    public void setRecurring(RemoteRecurring recurring) {
        this.recurring = recurring;
    }

    public List<RemoteContext> getContexts() {
        return contexts;
    }

    public void setContexts(List<RemoteContext> contexts) {
        this.contexts = contexts;
    }

    /**
     * The remote id of the Evernote note linked to an action, sent as {"id": ...}.
     */
    public class EvernoteId {
        /**
         * EvernoteId is an inner, non-static class, so each instance is made through a
         * RemoteAction object, as in action.new EvernoteId(id).
         */
        private String id;

        public EvernoteId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
