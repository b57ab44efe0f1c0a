/*
 * Holds one message record as stored under the "messages" node: who sent it and to whom, the text,
 * three flags, the timing strings, a seen flag and the send date. Firebase fills it through the
 * no-arg constructor and the public setters, and the property names come from the getters, so
 * isAnon maps to "anon". Sent filters these records by senderId and orders them by dateSent.
 */
package com.ixvifen.ashraf.Models;

public class Message {
    private String id;
    /**
     * The Sent query filters on this field with equalTo, so it must hold the sender's auth uid for
     * the message to appear there.
     */
    private String senderId;
    private String receiverId;
    private String messageContent;
    private boolean anon;
    private boolean replay;
    private boolean openTime;
    /**
     * Duration and both dates are kept as text; nothing here parses them, so their format is
     * whatever the writer stores.
     */
    private String duration;
    private String dateToOpen;
    private boolean seen;
    /**
     * Sent compares this as a String to order messages, and a null value sorts ahead of every
     * dated message.
     */
    private String dateSent;

    /**
     * Copies all eleven arguments into their fields. Neighbouring parameters often share a type,
     * so arguments passed in the wrong order still compile.
     */
    public Message(String id, String senderId, String receiverId, String messageContent, boolean anon, boolean replay, boolean openTime, String duration, String dateToOpen, boolean seen, String dateSent) {
        this.id = id;
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.messageContent = messageContent;
        this.anon = anon;
        this.replay = replay;
        this.openTime = openTime;
        this.duration = duration;
        this.dateToOpen = dateToOpen;
        this.seen = seen;
        this.dateSent = dateSent;
    }

    /**
     * Firebase's object mapping needs this public empty constructor to create the object before it
     * sets each property from the snapshot.
     */
    public Message() {

    }

    public String getDateSent() {
        return dateSent;
    }

    public void setDateSent(String dateSent) {
        this.dateSent = dateSent;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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
     * In the bean mapping the getter isAnon yields the property name "anon", so renaming it
     * changes the key that is read and written.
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
}
