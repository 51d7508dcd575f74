/*
 * Holds one comment on a poem as a mutable bean and moves it between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the same eleven fields
 * in the same order, and CREATOR is the entry point the platform uses to rebuild an instance from
 * a Parcel. toJsonString and toString print the same key=value listing and differ only in the
 * leading prefix.
 */
package ixveria.com.br.meupoema.models.comment;

import android.os.Parcel;
import android.os.Parcelable;

import ixveria.com.br.meupoema.models.ProfileData;

public class Comment implements Parcelable {

    private int id;
    private String text;
    private String date;
    private int ownerId;
    private int poemId;
    private int daysPassed;
    private int replyCount;
    /**
     * Read through isReply() and written through setReply(), not through an accessor named after
     * the field.
     */
    private boolean isReply;
    private boolean sessionIsOwner;
    private ProfileData ownerData;
    private String timeMoment;

    public String getDate() {
        return date;
    }

    public int getDaysPassed() {
        return daysPassed;
    }

    public int getId() {
        return id;
    }

    public ProfileData getOwnerData() {
        return ownerData;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public int getPoemId() {
        return poemId;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public String getText() {
        return text;
    }

    public String getTimeMoment() {
        return timeMoment;
    }

    public boolean isReply() {
        return isReply;
    }

    public boolean isSessionIsOwner() {
        return sessionIsOwner;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDaysPassed(int daysPassed) {
        this.daysPassed = daysPassed;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOwnerData(ProfileData ownerData) {
        this.ownerData = ownerData;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public void setPoemId(int poemId) {
        this.poemId = poemId;
    }

    public void setReply(boolean reply) {
        isReply = reply;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public void setSessionIsOwner(boolean sessionIsOwner) {
        this.sessionIsOwner = sessionIsOwner;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeMoment(String timeMoment) {
        this.timeMoment = timeMoment;
    }

    /**
     * Builds a listing such as {id=3, text='hi', date='...', ...}, with text and date in single
     * quotes and timeMoment unquoted. A null string prints as null, and ownerData prints through
     * its own toString.
     */
    public String toJsonString(){
        return "{" +
                "id=" + id +
                ", text='" + text + '\'' +
                ", date='" + date + '\'' +
                ", ownerId=" + ownerId +
                ", poemId=" + poemId +
                ", daysPassed=" + daysPassed +
                ", replyCount=" + replyCount +
                ", isReply=" + isReply +
                ", sessionIsOwner=" + sessionIsOwner +
                ", ownerData=" + ownerData +
                ", timeMoment=" + timeMoment +
                '}';
    }

    @Override
    public String toString() {
        return "Comment{" +
                "id=" + id +
                ", text='" + text + '\'' +
                ", date='" + date + '\'' +
                ", ownerId=" + ownerId +
                ", poemId=" + poemId +
                ", daysPassed=" + daysPassed +
                ", replyCount=" + replyCount +
                ", isReply=" + isReply +
                ", sessionIsOwner=" + sessionIsOwner +
                ", ownerData=" + ownerData +
                ", timeMoment=" + timeMoment +
                '}';
    }

    /**
     * Zero means the flattened form carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format. Any change here must be made in the same
        // position in the Parcel constructor, or values land in the wrong fields.
        dest.writeInt(this.id);
        dest.writeString(this.text);
        dest.writeString(this.date);
        dest.writeInt(this.ownerId);
        dest.writeInt(this.poemId);
        dest.writeInt(this.daysPassed);
        dest.writeInt(this.replyCount);
        // Each boolean takes one byte, 1 for true and 0 for false. The constructor reads any
        // nonzero byte as true.
        dest.writeByte(this.isReply ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sessionIsOwner ? (byte) 1 : (byte) 0);
        // writeParcelable records the class name with the object, so readParcelable can find the
        // right creator; a null ownerData is written as null and read back as null.
        dest.writeParcelable(this.ownerData, flags);
        dest.writeString(this.timeMoment);
    }

    /**
     * Used only by CREATOR. Reads must follow the write order exactly, because swapping two int
     * reads swaps the values without raising any error.
     */
    private Comment(Parcel in) {
        this.id = in.readInt();
        this.text = in.readString();
        this.date = in.readString();
        this.ownerId = in.readInt();
        this.poemId = in.readInt();
        this.daysPassed = in.readInt();
        this.replyCount = in.readInt();
        this.isReply = in.readByte() != 0;
        this.sessionIsOwner = in.readByte() != 0;
        // The ProfileData class loader lets readParcelable find the creator of the class whose
        // name was written.
        this.ownerData = in.readParcelable(ProfileData.class.getClassLoader());
        this.timeMoment = in.readString();
    }

    /**
     * The Parcelable contract requires a public static field named CREATOR to rebuild instances
     * and arrays.
     */
    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            // Returns an array of the given size whose slots are all null.
            return new Comment[size];
        }
    };
}
