/*
 * Maps a poem to JSON keys through Gson annotations and passes it between Android components as a
 * Parcelable. The parcel constructor and writeToParcel must keep one field order, because a Parcel
 * is read back in sequence, and CREATOR rebuilds instances through that constructor. Two transient
 * flags stay in memory only and are neither serialized by Gson nor parcelled.
 */
package ixveria.com.br.meupoema.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Poem() : Parcelable {
    @SerializedName("id")
    @Expose
    @JvmField
    var id = 0

    @SerializedName("title")
    @Expose
    @JvmField
    var title: String = ""

    @SerializedName("text")
    @Expose
    @JvmField
    var text: String = ""

    @SerializedName("likeCount")
    @Expose
    @JvmField
    var likeCount = 0

    @SerializedName("commentCount")
    @Expose
    @JvmField
    var commentCount = 0

    @SerializedName("cadDate")
    @Expose
    @JvmField
    var cadDate: String? = null

    @Transient
    @JvmField
    var isFullRead: Boolean = false

    @Expose
    @SerializedName("timeMoment")
    @JvmField
    var timeMoment: String? = null

    @SerializedName("ownerId")
    @Expose
    @JvmField
    var ownerId = 0

    @SerializedName("sessionIsLiked")
    @Expose
    @JvmField
    var sessionIsLiked: Boolean = false

    @SerializedName("sessionIsOwner")
    @Expose
    @JvmField
    var sessionIsOwner: Boolean = false

    @SerializedName("categoryLabel")
    @Expose
    @JvmField
    var categoryLabel: String? = null

    /**
     * Also transient and left out of the parcel, so an in-progress like or unlike never survives a
     * Gson or parcel round trip.
     */
    @Transient
    @JvmField
    var isLikeOrUnlikeInProgress: Boolean = false

    @SerializedName("ownerData")
    @Expose
    @JvmField
    var ownerData: ProfileData? = null

    @SerializedName("audioUrl")
    @Expose
    @JvmField
    var audioUrl: String? = null

    @SerializedName("audioPlayTime")
    @Expose
    @JvmField
    var audioPlayTime: String? = null

    @SerializedName("poemAlignment")
    @Expose
    @JvmField
    var poemAlignment: String? = null

    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping two reads shifts every
     * later value. title and text use !! because they are written from non-null properties, so a
     * parcel holding null there throws NullPointerException.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        title = parcel.readString()!!
        text = parcel.readString()!!
        likeCount = parcel.readInt()
        commentCount = parcel.readInt()
        cadDate = parcel.readString()
        timeMoment = parcel.readString()
        ownerId = parcel.readInt()
        // Booleans travel as one byte, 1 for true and 0 for false; any non-zero byte reads back as
        // true.
        sessionIsLiked = parcel.readByte().toInt() != 0
        sessionIsOwner = parcel.readByte().toInt() != 0
        categoryLabel = parcel.readString()
        // ProfileData's class loader is used to instantiate the nested Parcelable; a null
        // ownerData written on the other side reads back as null.
        ownerData = parcel.readParcelable<ProfileData>(ProfileData::class.java.classLoader)
        audioUrl = parcel.readString()
        audioPlayTime = parcel.readString()
        poemAlignment = parcel.readString()
    }

    /**
     * Builds brace-wrapped key=value text with single-quoted strings; it includes isFullRead but
     * leaves out isLikeOrUnlikeInProgress, which toString does print.
     */
    fun toJsonString(): String {
        return ("{id=" + this.id + ", title='" + this.title + '\''
                + ", text='" + this.text + '\'' + ", likeCount='" + this.likeCount + '\''
                + ", commentCount='" + this.commentCount + '\''
                + ", cadDate='" + this.cadDate + '\'' + ", ownerId=" + this.ownerId
                + ", sessionIsLiked=" + this.sessionIsLiked
                + ", sessionIsOwner=" + this.sessionIsOwner + ", categoryLabel='"
                + this.categoryLabel + '\'' + ", fullRead=" + this.isFullRead
                + ", ownerData=" + this.ownerData + ", timeMoment='" + this.timeMoment
                + '\'' + ", audioUrl='" + this.audioUrl + '\'' + ", audioPlayTime='"
                + this.audioPlayTime + '\'' + ", poemAlignment='"
                + this.poemAlignment + '\'' + '}')
    }

    override fun toString(): String {
        return ("Poem{id=" + id + ", title='" + title + '\'' + ", text='" + text + '\''
                + ", likeCount='" + likeCount + '\'' + ", commentCount='"
                + commentCount + '\'' + ", cadDate='" + cadDate + '\'' + ", ownerId="
                + ownerId + ", sessionIsLiked="
                + sessionIsLiked + ", sessionIsOwner=" + sessionIsOwner + ", categoryLabel='"
                + categoryLabel + '\'' + ", fullRead=" + isFullRead + ", likeOrUnlikeInProgress="
                + isLikeOrUnlikeInProgress + ", ownerData=" + ownerData + ", timeMoment='" + timeMoment
                + '\'' + ", audioUrl='" + audioUrl + '\'' + ", audioPlayTime='"
                + audioPlayTime + '\'' + ", poemAlignment='" + poemAlignment + '\'' + '}')
    }

    /**
     * Writes fields in the order the parcel constructor reads them and passes the flags on to
     * ownerData; the two transient flags are not written.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeInt(likeCount)
        parcel.writeInt(commentCount)
        parcel.writeString(cadDate)
        parcel.writeString(timeMoment)
        parcel.writeInt(ownerId)
        parcel.writeByte((if (sessionIsLiked) 1 else 0).toByte())
        parcel.writeByte((if (sessionIsOwner) 1 else 0).toByte())
        parcel.writeString(categoryLabel)
        parcel.writeParcelable(ownerData, i)
        parcel.writeString(audioUrl)
        parcel.writeString(audioPlayTime)
        parcel.writeString(poemAlignment)
    }

    /**
     * Declares no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the companion is exposed as the static CREATOR field Android looks up when
     * unparcelling a Poem.
     */
    companion object CREATOR : Parcelable.Creator<Poem> {
        override fun createFromParcel(parcel: Parcel): Poem {
            return Poem(parcel)
        }

        /**
         * Returns i empty slots; for example, i = 3 gives [null, null, null].
         */
        override fun newArray(i: Int): Array<Poem?> {
            return arrayOfNulls(i)
        }
    }
}
