/*
 * Holds one testimonial post with its author's id, name, nickname, picture and notification device
 * id. It implements Serializable and offers two identical text renderings of all eleven fields.
 * Title and text start with a fixed placeholder, while every other field keeps its Java default
 * until a setter runs.
 */
package ixveria.com.br.meupoema.models;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so any change to the fields changes the computed id and breaks
 * loading of older serialized copies.
 */
public class Testimonial implements Serializable {
    private int id;
    /**
     * Title and text start as the same placeholder instead of null, so a getter returns it when
     * the value was never set; setTitle(null) or setText(null) replaces it with null.
     */
    private String title = "Indisponível";
    private String text = "Indisponível";
    private String cadDate;
    private int ownerId;
    private String ownerName;
    private String ownerNickname;
    private String profilePicture;
    private String ownerNotificationDeviceId;
    /**
     * A per-viewer flag that this class never derives from ownerId; it stays false unless
     * setSessionIsOwner is called.
     */
    private boolean sessionIsOwner = false;
    /**
     * Not computed from cadDate here, so the two stay consistent only if the caller sets both.
     */
    private int daysPassed;

    public String getCadDate() {
        return cadDate;
    }

    public int getDaysPassed() {
        return daysPassed;
    }

    public int getId() {
        return id;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerNickname() {
        return ownerNickname;
    }

    public String getOwnerNotificationDeviceId() {
        return ownerNotificationDeviceId;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSessionIsOwner() {
        return sessionIsOwner;
    }

    public void setCadDate(String cadDate) {
        this.cadDate = cadDate;
    }

    public void setDaysPassed(int daysPassed) {
        this.daysPassed = daysPassed;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setOwnerNickname(String ownerNickname) {
        this.ownerNickname = ownerNickname;
    }

    public void setOwnerNotificationDeviceId(String ownerNotificationDeviceId) {
        this.ownerNotificationDeviceId = ownerNotificationDeviceId;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setSessionIsOwner(boolean sessionIsOwner) {
        this.sessionIsOwner = sessionIsOwner;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Same output as toString without the class-name prefix, e.g. {id=3, title='t', ...,
     * sessionIsOwner=false, daysPassed=2}.
     */
    public String toJsonString() {
        return "{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", cadDate='" + cadDate + '\'' +
                ", ownerId=" + ownerId +
                ", ownerName='" + ownerName + '\'' +
                ", ownerNickname='" + ownerNickname + '\'' +
                ", profilePicture='" + profilePicture + '\'' +
                ", ownerNotificationDeviceId='" + ownerNotificationDeviceId + '\'' +
                ", sessionIsOwner=" + sessionIsOwner +
                ", daysPassed=" + daysPassed +
                '}';
    }

    @Override
    public String toString() {
        // Lists all eleven fields, quoting the strings; null strings print as 'null'.
        return "Testimonial{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", cadDate='" + cadDate + '\'' +
                ", ownerId=" + ownerId +
                ", ownerName='" + ownerName + '\'' +
                ", ownerNickname='" + ownerNickname + '\'' +
                ", profilePicture='" + profilePicture + '\'' +
                ", ownerNotificationDeviceId='" + ownerNotificationDeviceId + '\'' +
                ", sessionIsOwner=" + sessionIsOwner +
                ", daysPassed=" + daysPassed +
                '}';
    }

}
