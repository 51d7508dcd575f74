/*
 * Holds one reply to a comment as a mutable bean and passes it between Android components as a
 * Parcelable. Its fields match those of Comment, except that commentId takes the place of poemId
 * and it has no reply count or reply flag. writeToParcel and the private Parcel constructor must
 * handle the same nine fields in the same order.
 */
package ixveria.com.br.meupoema.models.comment;

import android.os.Parcel;
import android.os.Parcelable;

import ixveria.com.br.meupoema.models.ProfileData;

public class CommentReply implements Parcelable {

    private int id;
    private String text;
    private String date;
    private int ownerId;
    private int commentId;
    private int daysPassed;
    private boolean sessionIsOwner;
    private ProfileData ownerData;
    private String timeMoment;

    public int getCommentId(){
        return commentId;
    }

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

    public String getText() {
        return text;
    }

    public String getTimeMoment() {
        return timeMoment;
    }

    public boolean isSessionIsOwner() {
        return sessionIsOwner;
    }

    /**
     * Sets the value that getCommentId returns.
     */
    public void setCommentIdId(int commentId) {
        this.commentId = commentId;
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
     * Prints the fields as key=value pairs inside braces. text and date are single-quoted, and a
     * null string prints as null.
     */
    public String toJsonString(){
        return "{" +
                "id=" + id +
                ", text='" + text + '\'' +
                ", date='" + date + '\'' +
                ", ownerId=" + ownerId +
                ", commentId=" + commentId +
                ", daysPassed=" + daysPassed +
                ", sessionIsOwner=" + sessionIsOwner +
                ", ownerData=" + ownerData +
                ", timeMoment=" + timeMoment +
                '}';
    }

    @Override
    public String toString() {
        // The output starts with the prefix Comment{ and lists commentId where Comment lists
        // poemId.
        return "Comment{" +
                "id=" + id +
                ", text='" + text + '\'' +
                ", date='" + date + '\'' +
                ", ownerId=" + ownerId +
                ", commentId=" + commentId +
                ", daysPassed=" + daysPassed +
                ", sessionIsOwner=" + sessionIsOwner +
                ", ownerData=" + ownerData +
                ", timeMoment=" + timeMoment +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the parcel layout and must match the reads in the constructor
        // one for one.
        dest.writeInt(this.id);
        dest.writeString(this.text);
        dest.writeString(this.date);
        dest.writeInt(this.ownerId);
        dest.writeInt(this.commentId);
        dest.writeInt(this.daysPassed);
        // The flag is stored as one byte; the constructor treats any nonzero byte as true.
        dest.writeByte(this.sessionIsOwner ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.ownerData, flags);
        dest.writeString(this.timeMoment);
    }

    /**
     * Only CREATOR calls this constructor. Each read consumes the next value in the exact order
     * writeToParcel wrote it.
     */
    private CommentReply(Parcel in) {
        this.id = in.readInt();
        this.text = in.readString();
        this.date = in.readString();
        this.ownerId = in.readInt();
        this.commentId = in.readInt();
        this.daysPassed = in.readInt();
        this.sessionIsOwner = in.readByte() != 0;
        // The class loader lets the nested ProfileData be rebuilt from the class name written by
        // writeParcelable.
        this.ownerData = in.readParcelable(ProfileData.class.getClassLoader());
        this.timeMoment = in.readString();
    }

    /**
     * The Parcelable contract requires this public static field named CREATOR.
     */
    public static final Parcelable.Creator<CommentReply> CREATOR = new Parcelable.Creator<CommentReply>() {
        @Override
        public CommentReply createFromParcel(Parcel source) {
            return new CommentReply(source);
        }

        @Override
        public CommentReply[] newArray(int size) {
            return new CommentReply[size];
        }
    };
}
