/*
 * Holds the signed-in user's profile, account flags and tokens. An instance is made by the
 * five-argument sign-up constructor, filled by Gson from JSON, or rebuilt from an Android Parcel
 * through CREATOR. writeToParcel and the Parcel constructor must stay in step field by field,
 * because the Parcel stores values by position, not by name. isEditableFieldsEquals compares only
 * the fields a user can edit, so other state such as tokens and flags does not affect the result.
 */
package ixveria.com.br.meupoema.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class SessionUser implements Parcelable {
    private int id;
    private String name;
    private String nickname;
    private String bio;
    private String email;
    private String password;
    private String userToken;
    private String cadDate;
    private String profilePicture;
    private String coverPicture;
    private String notificationToken;
    /**
     * The account flags are plain ints; this class gives them no meaning and never checks their
     * range.
     */
    private int receiveNotifications;
    private int deactivatedAccount;
    private int suspendedAccount;
    private int bannedAccount;
    private int canPublish;
    private String jwtToken;
    /**
     * blueHeartStatus is neither written to nor read from the Parcel, so any copy rebuilt through
     * CREATOR has it null.
     */
    private BlueHeartStatus blueHeartStatus;
    /**
     * Gson reads and writes this field under the JSON key exactly as spelled in the annotation;
     * changing that string changes which key is matched.
     */
    @SerializedName("birtday")
    private String birthday;

    /**
     * Sign-up constructor: id and every int flag stay 0, and bio, pictures, tokens, cadDate and
     * blueHeartStatus stay null until set.
     */
    public SessionUser(String nickname, String name, String birthday, String email, String password) {
        this.nickname = nickname;
        this.name = name;
        this.birthday = birthday;
        this.email = email;
        this.password = password;
    }

    public int getBannedAccount() {
        return bannedAccount;
    }

    public String getBio() {
        return bio;
    }

    public String getBirthday() {
        return birthday;
    }

    public BlueHeartStatus getBlueHeartStatus() {
        return blueHeartStatus;
    }

    public String getCadDate() {
        return cadDate;
    }

    public int getCanPublish() {
        return canPublish;
    }

    public String getCoverPicture() {
        return coverPicture;
    }

    public int getDeactivatedAccount() {
        return deactivatedAccount;
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public String getJwtToken() {
        return jwtToken;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNotificationToken() {
        return notificationToken;
    }

    public String getPassword() {
        return password;
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public int getReceiveNotifications() {
        return receiveNotifications;
    }

    public int getSuspendedAccount() {
        return suspendedAccount;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * This compares only the user-editable fields: name, bio, both pictures and birthday. Null
     * fields, as after the sign-up constructor, equal only null.
     */
    public boolean isEditableFieldsEquals(SessionUser sessionUser) {
        // The same-instance shortcut skips the five field checks.
        if (this == sessionUser) {
            return true;
        }
        // sessionUser must not be null, since reading its fields throws NullPointerException;
        // Objects.equals makes two null fields count as equal.
        if ((!Objects.equals(this.name, sessionUser.name)) || (!Objects.equals(this.bio, sessionUser.bio)) || (!Objects.equals(this.profilePicture, sessionUser.profilePicture))
                || (!Objects.equals(this.coverPicture, sessionUser.coverPicture)) || (!Objects.equals(this.birthday, sessionUser.birthday))) {
            return false;
        }

        return true;
    }

    public void setBannedAccount(int bannedAccount) {
        this.bannedAccount = bannedAccount;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setBlueHeartStatus(BlueHeartStatus blueHeartStatus) {
        this.blueHeartStatus = blueHeartStatus;
    }

    public void setCadDate(String cadDate) {
        this.cadDate = cadDate;
    }

    public void setCanPublish(int canPublish) {
        this.canPublish = canPublish;
    }

    public void setCoverPicture(String coverPicture) {
        this.coverPicture = coverPicture;
    }

    public void setDeactivatedAccount(int deactivatedAccount) {
        this.deactivatedAccount = deactivatedAccount;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setReceiveNotifications(int receiveNotifications) {
        this.receiveNotifications = receiveNotifications;
    }

    public void setSuspendedAccount(int suspendedAccount) {
        this.suspendedAccount = suspendedAccount;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    @Override
    public String toString() {
        // blueHeartStatus is rendered through its own toString, and birthday is printed without
        // the quotes used for the other strings.
        return "SessionUserData{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", nickname='" + nickname + '\'' +
                ", bio='" + bio + '\'' +
                ", email='" + email + '\'' +
                ", password='" + password + '\'' +
                ", userToken='" + userToken + '\'' +
                ", cadDate='" + cadDate + '\'' +
                ", profilePicture='" + profilePicture + '\'' +
                ", coverPicture='" + coverPicture + '\'' +
                ", notificationToken='" + notificationToken + '\'' +
                ", receiveNotifications=" + receiveNotifications +
                ", deactivatedAccount=" + deactivatedAccount +
                ", suspendedAccount=" + suspendedAccount +
                ", bannedAccount=" + bannedAccount +
                ", canPublish=" + canPublish +
                ", jwtToken='" + jwtToken + '\'' +
                ", blueHeartStatus=" + blueHeartStatus +
                ", birthday=" + birthday +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 marks that the parceled data carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order defines the Parcel layout; adding a field here without adding the
        // matching read at the same position in SessionUser(Parcel) shifts every later read onto
        // the wrong value.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.nickname);
        dest.writeString(this.bio);
        dest.writeString(this.email);
        dest.writeString(this.password);
        dest.writeString(this.userToken);
        dest.writeString(this.cadDate);
        dest.writeString(this.profilePicture);
        dest.writeString(this.coverPicture);
        dest.writeString(this.notificationToken);
        dest.writeInt(this.receiveNotifications);
        dest.writeInt(this.deactivatedAccount);
        dest.writeInt(this.suspendedAccount);
        dest.writeInt(this.bannedAccount);
        dest.writeInt(this.canPublish);
        // jwtToken and birthday are the last two values; blueHeartStatus is left out on purpose or
        // not, so readers must not expect it.
        dest.writeString(this.jwtToken);
        dest.writeString(this.birthday);
    }

    /**
     * Reads values in the exact order writeToParcel wrote them: one int, ten strings, five ints,
     * two strings.
     */
    protected SessionUser(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.nickname = in.readString();
        this.bio = in.readString();
        this.email = in.readString();
        this.password = in.readString();
        this.userToken = in.readString();
        this.cadDate = in.readString();
        this.profilePicture = in.readString();
        this.coverPicture = in.readString();
        this.notificationToken = in.readString();
        this.receiveNotifications = in.readInt();
        this.deactivatedAccount = in.readInt();
        this.suspendedAccount = in.readInt();
        this.bannedAccount = in.readInt();
        this.canPublish = in.readInt();
        this.jwtToken = in.readString();
        this.birthday = in.readString();
    }

    /**
     * Android locates this static field by the name CREATOR to rebuild SessionUser objects from a
     * Parcel; newArray supplies correctly typed arrays for parceled lists.
     */
    public static final Parcelable.Creator<SessionUser> CREATOR = new Parcelable.Creator<SessionUser>() {
        @Override
        public SessionUser createFromParcel(Parcel source) {
            return new SessionUser(source);
        }

        @Override
        public SessionUser[] newArray(int size) {
            return new SessionUser[size];
        }
    };
}
