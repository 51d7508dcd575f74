/*
 * Mutable model of a community, with its counts, the session's role in it and its owner's
 * SessionUser data, that can be passed between Android components as a Parcel. writeToParcel and
 * the private Parcel constructor form a pair: fields go out and come back in one fixed order.
 * CREATOR is the entry point Android uses to rebuild instances. The public setters plus the empty
 * constructor let other code fill the fields one by one.
 */
package ixveria.com.br.meupoema.models;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings ( "unused" )
public class Community implements Parcelable
{
    private int id;
    private String profilePictureUrl;
    private String name;
    private String bio;
    private String privacity;
    private String createdAtMoment;
    private int memberCount;
    private int topicCount;
    // Flags relative to the current session user; each travels through the Parcel as a single
    // byte.
    private boolean sessionIsParticipating;
    private boolean sessionIsOwner;
    private SessionUser ownerData;

    public String getBio()
    {
        return bio;
    }
    public String getCreatedAtMoment()
    {
        return createdAtMoment;
    }
    public int getId()
    {
        return id;
    }
    public int getMemberCount()
    {
        return memberCount;
    }
    public String getName()
    {
        return name;
    }
    public SessionUser getOwnerData()
    {
        return ownerData;
    }
    public String getPrivacity()
    {
        return privacity;
    }
    public String getProfilePictureUrl()
    {
        return profilePictureUrl;
    }
    public int getTopicCount()
    {
        return topicCount;
    }
    public boolean isSessionIsOwner()
    {
        return sessionIsOwner;
    }
    public boolean isSessionIsParticipating()
    {
        return sessionIsParticipating;
    }
    public void setBio(String bio)
    {
        this.bio = bio;
    }
    public void setCreatedAtMoment(String createdAtMoment)
    {
        this.createdAtMoment = createdAtMoment;
    }
    public void setId(int id)
    {
        this.id = id;
    }
    public void setMemberCount(int memberCount)
    {
        this.memberCount = memberCount;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public void setOwnerData(SessionUser ownerData)
    {
        this.ownerData = ownerData;
    }
    public void setPrivacity(String privacity)
    {
        this.privacity = privacity;
    }
    public void setProfilePictureUrl(String profilePictureUrl)
    {
        this.profilePictureUrl = profilePictureUrl;
    }
    public void setSessionIsOwner(boolean sessionIsOwner)
    {
        this.sessionIsOwner = sessionIsOwner;
    }
    public void setSessionIsParticipating(boolean sessionIsParticipating)
    {
        this.sessionIsParticipating = sessionIsParticipating;
    }
    public void setTopicCount(int topicCount)
    {
        this.topicCount = topicCount;
    }
    @Override
    public String toString()
    {
        return "Community{" + "id=" + id + ", profilePictureUrl='" + profilePictureUrl + '\'' + ", name='" + name + '\'' +
                ", bio='" + bio + '\'' + ", privacity='" + privacity + '\'' + ", createdAtMoment='" + createdAtMoment + '\'' +
                ", memberCount=" + memberCount + ", topicCount=" + topicCount + ", sessionIsParticipating=" +
                sessionIsParticipating + ", sessionIsOwner=" + sessionIsOwner + ", ownerData=" + ownerData + '}';
    }
    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags)
    {
        // The write order here must match the read order in Community(Parcel) field for field;
        // inserting or reordering one write without the matching read shifts every later value.
        dest.writeInt( this.id );
        dest.writeString( this.profilePictureUrl );
        dest.writeString( this.name );
        dest.writeString( this.bio );
        dest.writeString( this.privacity );
        dest.writeString( this.createdAtMoment );
        dest.writeInt( this.memberCount );
        dest.writeInt( this.topicCount );
        // Booleans are encoded as one byte, 1 for true and 0 for false, and decoded with any
        // nonzero byte meaning true.
        dest.writeByte( ( byte ) ( this.sessionIsParticipating ? 1 : 0 ) );
        dest.writeByte( ( byte ) ( this.sessionIsOwner ? 1 : 0 ) );
        // The nested owner is written together with its class information, so SessionUser must
        // itself be Parcelable; a null owner is written and read back as null.
        dest.writeParcelable( this.ownerData, parcelableFlags );
    }
    // Leaves every field at its Java default (0, false or null) for callers that fill it through
    // setters.
    public Community()
    {
    }
    private Community(Parcel in)
    {
        this.id = in.readInt();
        this.profilePictureUrl = in.readString();
        this.name = in.readString();
        this.bio = in.readString();
        this.privacity = in.readString();
        this.createdAtMoment = in.readString();
        this.memberCount = in.readInt();
        this.topicCount = in.readInt();
        this.sessionIsParticipating = in.readByte() != 0;
        this.sessionIsOwner = in.readByte() != 0;
        // The SessionUser class loader is passed so the nested object's class can be resolved
        // while unparcelling.
        this.ownerData = in.readParcelable( SessionUser.class.getClassLoader() );
    }

    @Override
    public int describeContents()
    {
        // Returning 0 declares that the parcelled data contains no file descriptors.
        return 0;
    }

    // Android requires this static CREATOR field to rebuild Community objects, and arrays of them,
    // from a Parcel.
    public static final Parcelable.Creator<Community> CREATOR = new Parcelable.Creator<Community>()
    {
        @Override
        public Community createFromParcel(Parcel source)
        {
            return new Community( source );
        }

        @Override
        public Community[] newArray(int size)
        {
            return new Community[size];
        }
    };
}
