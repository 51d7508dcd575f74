/*
 * User profile model that Gson fills from JSON and that is passed between Android components as a
 * Parcel. It carries identity strings, picture references, follower and poem counts, several
 * integer account status values and flags describing how the profile relates to the current
 * session. writeToParcel and the private Parcel constructor must list fields in the same order,
 * and CREATOR is how Android rebuilds instances. The transient isFollowInProgress flag lives only
 * in memory: Gson and the Parcel both skip it, and each constructor resets it to false.
 */
package ixveria.com.br.meupoema.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings ( "unused" )
public class ProfileData implements Parcelable
{
    private int id;
    private String name;
    private String nickname;
    private String bio;
    private String email;
    // userToken and notificationToken are carried as plain strings and are included both in the
    // Parcel and in toString.
    private String userToken;
    private String cadDate;
    private String profilePicture;
    private String coverPicture;
    private String notificationToken;
    private boolean sessionIsOwner;
    private boolean sessionIsFollowing;
    private int followersCount;
    private int followingCount;
    private int poemCount;
    // These account status and permission values are stored as ints, not booleans, and are
    // parcelled with writeInt; this class gives no meaning to specific numbers.
    private int deactivatedAccount;
    private int suspendedAccount;
    private int bannedAccount;
    private int canPublish;
    private String joinDateMoment;
    private boolean profileIsFollowingSession;
    // Gson maps the JSON key spelled birtday onto this field in both directions, so the Java name
    // and the JSON name differ; changing the annotation value would stop the date from being read.
    @SerializedName ( "birtday" )
    private String birthday;
    // transient keeps this flag out of Gson input and output; it is public and mutable so callers
    // can set it directly without a setter.
    public transient boolean isFollowInProgress;

    public ProfileData()
    {
        // Set explicitly so an instance built by the no-arg constructor starts with no follow in
        // progress.
        this.isFollowInProgress = false;
    }
    public int getBannedAccount()
    {
        return bannedAccount;
    }
    public String getBio()
    {
        return bio;
    }
    public String getBirthday()
    {
        return birthday;
    }
    public String getCadDate()
    {
        return cadDate;
    }
    public int getCanPublish()
    {
        return canPublish;
    }
    public String getCoverPicture()
    {
        return coverPicture;
    }
    public int getDeactivatedAccount()
    {
        return deactivatedAccount;
    }
    public String getEmail()
    {
        return email;
    }
    public int getFollowersCount()
    {
        return followersCount;
    }
    public int getFollowingCount()
    {
        return followingCount;
    }
    public int getId()
    {
        return id;
    }
    public String getJoinDateMoment()
    {
        return joinDateMoment;
    }
    public String getName()
    {
        return name;
    }
    public String getNickname()
    {
        return nickname;
    }
    public String getNotificationToken()
    {
        return notificationToken;
    }
    public int getPoemCount()
    {
        return poemCount;
    }
    public String getProfilePicture()
    {
        return profilePicture;
    }
    public int getSuspendedAccount()
    {
        return suspendedAccount;
    }
    public String getUserToken()
    {
        return userToken;
    }
    // Returns the same value as isProfileIsFollowingSession; both getters read the one
    // profileIsFollowingSession field.
    public boolean isProfileFollowingSession()
    {
        return profileIsFollowingSession;
    }
    public boolean isProfileIsFollowingSession()
    {
        return profileIsFollowingSession;
    }
    public boolean isSessionIsFollowing()
    {
        return sessionIsFollowing;
    }
    public boolean isSessionIsOwner()
    {
        return sessionIsOwner;
    }
    public void setBannedAccount(int bannedAccount)
    {
        this.bannedAccount = bannedAccount;
    }
    public void setBio(String bio)
    {
        this.bio = bio;
    }
    public void setBirthday(String birthday)
    {
        this.birthday = birthday;
    }
    public void setCadDate(String cadDate)
    {
        this.cadDate = cadDate;
    }
    public void setCanPublish(int canPublish)
    {
        this.canPublish = canPublish;
    }
    public void setCoverPicture(String coverPicture)
    {
        this.coverPicture = coverPicture;
    }
    public void setDeactivatedAccount(int deactivatedAccount)
    {
        this.deactivatedAccount = deactivatedAccount;
    }
    public void setEmail(String email)
    {
        this.email = email;
    }
    public void setFollowersCount(int followersCount)
    {
        this.followersCount = followersCount;
    }
    public void setFollowingCount(int followingCount)
    {
        this.followingCount = followingCount;
    }
    public void setId(int id)
    {
        this.id = id;
    }
    public void setJoinDateMoment(String joinDateMoment)
    {
        this.joinDateMoment = joinDateMoment;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }
    public void setNotificationToken(String notificationToken)
    {
        this.notificationToken = notificationToken;
    }
    public void setPoemCount(int poemCount)
    {
        this.poemCount = poemCount;
    }
    public void setProfileIsFollowingSession(boolean profileIsFollowingSession)
    {
        this.profileIsFollowingSession = profileIsFollowingSession;
    }
    public void setProfilePicture(String profilePicture)
    {
        this.profilePicture = profilePicture;
    }
    public void setSessionIsFollowing(boolean sessionIsFollowing)
    {
        this.sessionIsFollowing = sessionIsFollowing;
    }
    public void setSessionIsOwner(boolean sessionIsOwner)
    {
        this.sessionIsOwner = sessionIsOwner;
    }
    public void setSuspendedAccount(int suspendedAccount)
    {
        this.suspendedAccount = suspendedAccount;
    }
    public void setUserToken(String userToken)
    {
        this.userToken = userToken;
    }
    @Override
    public String toString()
    {
        // Includes the email, user token and notification token values along with the profile
        // fields.
        return "ProfileData{" + "id=" + id + ", name='" + name + '\'' + ", nickname='" + nickname + '\'' + ", bio='" + bio + '\'' +
                ", email='" + email + '\'' + ", userToken='" + userToken + '\'' + ", cadDate='" + cadDate + '\'' +
                ", profilePicture='" + profilePicture + '\'' + ", coverPicture='" + coverPicture + '\'' + ", notificationToken='" +
                notificationToken + '\'' + ", sessionIsOwner=" + sessionIsOwner + ", sessionIsFollowing=" + sessionIsFollowing +
                ", followersCount=" + followersCount + ", followingCount=" + followingCount + ", poemCount=" + poemCount +
                ", deactivatedAccount=" + deactivatedAccount + ", suspendedAccount=" + suspendedAccount + ", bannedAccount=" +
                bannedAccount + ", canPublish=" + canPublish + ", joinDateMoment=" + joinDateMoment +
                ", profileIsFollowingSession=" + profileIsFollowingSession + ", birthday=" + birthday + '}';
    }
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order of writes is the wire format: the Parcel constructor reads the same 22 fields
        // in this exact sequence, so a new field must be added at the same position in both
        // places.
        dest.writeInt( this.id );
        dest.writeString( this.name );
        dest.writeString( this.nickname );
        dest.writeString( this.bio );
        dest.writeString( this.email );
        dest.writeString( this.userToken );
        dest.writeString( this.cadDate );
        dest.writeString( this.profilePicture );
        dest.writeString( this.coverPicture );
        dest.writeString( this.notificationToken );
        // Booleans go out as one byte, 1 or 0, and are read back as true for any nonzero byte.
        dest.writeByte( ( byte ) ( this.sessionIsOwner ? 1 : 0 ) );
        dest.writeByte( ( byte ) ( this.sessionIsFollowing ? 1 : 0 ) );
        dest.writeInt( this.followersCount );
        dest.writeInt( this.followingCount );
        dest.writeInt( this.poemCount );
        dest.writeInt( this.deactivatedAccount );
        dest.writeInt( this.suspendedAccount );
        dest.writeInt( this.bannedAccount );
        dest.writeInt( this.canPublish );
        // joinDateMoment and birthday are written after the integer block, matching where the
        // constructor reads them.
        dest.writeString( this.joinDateMoment );
        dest.writeByte( ( byte ) ( this.profileIsFollowingSession ? 1 : 0 ) );
        dest.writeString( this.birthday );
    }
    private ProfileData(Parcel in)
    {
        // isFollowInProgress is not in the Parcel, so a rebuilt copy starts with it false whatever
        // the sender's value was.
        this.isFollowInProgress = false;

        this.id = in.readInt();
        this.name = in.readString();
        this.nickname = in.readString();
        this.bio = in.readString();
        this.email = in.readString();
        this.userToken = in.readString();
        this.cadDate = in.readString();
        this.profilePicture = in.readString();
        this.coverPicture = in.readString();
        this.notificationToken = in.readString();
        this.sessionIsOwner = in.readByte() != 0;
        this.sessionIsFollowing = in.readByte() != 0;
        this.followersCount = in.readInt();
        this.followingCount = in.readInt();
        this.poemCount = in.readInt();
        this.deactivatedAccount = in.readInt();
        this.suspendedAccount = in.readInt();
        this.bannedAccount = in.readInt();
        this.canPublish = in.readInt();
        this.joinDateMoment = in.readString();
        this.profileIsFollowingSession = in.readByte() != 0;
        this.birthday = in.readString();
    }

    @Override
    public int describeContents()
    {
        // 0 signals that the parcel holds no file descriptors.
        return 0;
    }

    // Static factory Android requires in order to rebuild ProfileData objects and arrays from a
    // Parcel.
    public static final Parcelable.Creator<ProfileData> CREATOR = new Parcelable.Creator<ProfileData>()
    {
        @Override
        public ProfileData createFromParcel(Parcel source)
        {
            // Delegates to the private constructor, which expects a Parcel produced by
            // writeToParcel.
            return new ProfileData( source );
        }

        @Override
        public ProfileData[] newArray(int size)
        {
            // Returns an array of nulls sized for the Parcel reader to fill.
            return new ProfileData[size];
        }
    };
}
