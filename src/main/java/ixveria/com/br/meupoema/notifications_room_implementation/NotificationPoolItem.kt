/*
 * Holds one notification both as a Room row and as a Parcelable, so it can be stored and passed
 * between Android components. The constructor fields become columns, while id sits in the body so
 * Room can generate it on insert. Parceling writes id first, and createFromParcel reads it first
 * and sets it on the built object. viewed is an Int flag that the DAO counts when 0 and sets to 1.
 */
package ixveria.com.br.meupoema.notifications_room_implementation

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notifications_pool_table")
open class NotificationPoolItem (

    val sentDate : String?,
    val title : String,
    val body : String,
    val type : String,
    val poemObject : String?,
    val senderData : String?,
    val commentId : Int,
    val commentObject : String?,
    val publicNotificationObject : String,
    val profileId : Int,
    val viewed : Int

) : Parcelable {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ////                   PARCEL PART
    ///////////////////////////////////////////////////////////////////////////////////////////////

    override fun writeToParcel(parcel: Parcel, i: Int) {
        // Write order is the contract, because createFromParcel reads these values back by
        // position. Adding or moving a field means changing both sides.
        parcel.writeInt(id)
        parcel.writeString(sentDate)
        parcel.writeString(title)
        parcel.writeString(body)
        parcel.writeString(type)
        parcel.writeString(poemObject)
        parcel.writeString(senderData)
        parcel.writeInt(commentId)
        parcel.writeString(commentObject)
        parcel.writeString(publicNotificationObject)
        parcel.writeInt(profileId)
        parcel.writeInt(viewed)
    }

    /**
     * Zero, because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads the fields back in writeToParcel's order, id first.
     */
    companion object CREATOR : Parcelable.Creator<NotificationPoolItem> {
        override fun createFromParcel(parcel: Parcel): NotificationPoolItem {
            val id = parcel.readInt()
            // Arguments follow constructor order, which matches write order. Fields typed String
            // are read with !!, which throws if a null was written there.
            return NotificationPoolItem(parcel.readString(), parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readString(), parcel.readString(), parcel.readInt(),
                parcel.readString(), parcel.readString()!!, parcel.readInt(), parcel.readInt()).also { it.id = id }
        }

        /**
         * Used when parceling arrays, and every slot starts null.
         */
        override fun newArray(size: Int): Array<NotificationPoolItem?> = arrayOfNulls(size)
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    ////                   END PARCEL PART
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @PrimaryKey (autoGenerate = true)
    /**
     * Stays 0 until Room inserts the row and assigns the generated key. The DAO's deleteItem and
     * setViewed take this value.
     */
    var id: Int = 0

    override fun toString(): String {
        return "NotificationPoolItem{" +
                "id=" + id +
                ", sentDate='" + sentDate + '\'' +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", type='" + type + '\'' +
                ", poemObject='" + poemObject + '\'' +
                ", senderData='" + senderData + '\'' +
                ", commentId=" + commentId +
                ", commentObject='" + commentObject + '\'' +
                ", publicNotificationObject='" + publicNotificationObject + '\'' +
                ", profileId=" + profileId +
                ", viewed=" + viewed +
                '}'
    }
}
