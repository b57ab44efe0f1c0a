/*
 * Carries a reply record with the same fields as Message plus pushId, and without a send date.
 * Like Message, it has an all-fields constructor, a public no-arg constructor, and getters and
 * setters whose names give the property keys used when Firebase maps the object.
 */
package com.ixvifen.ashraf.Models;

public class MessageReply {
    private String id;
    /**
     * A second identifier beside id; nothing in this class links the two, so callers decide which
     * key each one holds.
     */
    private String pushId;
    private String senderId;
    private String receiverId;
    private String messageContent;
    private boolean anon;
    private boolean replay;
    private boolean openTime;
    private String duration;
    private String dateToOpen;
    /**
     * There is no dateSent field, so a reply carries no send date of its own to order by.
     */
    private boolean seen;

    /**
     * Takes eleven values with pushId second. Neighbouring Strings and booleans share types, so
     * arguments in the wrong order still compile.
     */
    public MessageReply(String id, String pushId, String senderId, String receiverId, String messageContent, boolean anon, boolean replay, boolean openTime, String duration, String dateToOpen, boolean seen) {
        this.id = id;
        this.pushId = pushId;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.messageContent = messageContent;
        this.anon = anon;
        this.replay = replay;
        this.openTime = openTime;
        this.duration = duration;
        this.dateToOpen = dateToOpen;
        this.seen = seen;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    /**
     * The getter name gives the mapped property name "anon", matching Message, so both classes
     * read and write the same key.
     */
    public boolean isAnon() {
        return anon;
    }

    public void setAnon(boolean anon) {
        this.anon = anon;
    }

    public boolean isReplay() {
        return replay;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public boolean isOpenTime() {
        return openTime;
    }

    public void setOpenTime(boolean openTime) {
        this.openTime = openTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDateToOpen() {
        return dateToOpen;
    }

    public void setDateToOpen(String dateToOpen) {
        this.dateToOpen = dateToOpen;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    /**
     * Firebase object mapping needs a public no-arg constructor to build a reply from a snapshot
     * before it calls the setters.
     */
    public MessageReply() {}
}
