// Stand-in for Firebase Cloud Messaging's message (not served here): a Parcelable carrying the
// data map and the time it was sent. Written from the app's callers only.
package com.google.firebase.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage implements Parcelable {

    private final Map<String, String> data;
    private final long sentTime;

    /** A message with this data, sent now. */
    public RemoteMessage(Map<String, String> data) {
        this(data, System.currentTimeMillis());
    }

    /** A message with this data, sent at {@code sentTime} (milliseconds since the epoch). */
    public RemoteMessage(Map<String, String> data, long sentTime) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
        this.sentTime = sentTime;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    public long getSentTime() {
        return sentTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(data.size());
        for (Map.Entry<String, String> e : data.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
        dest.writeLong(sentTime);
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            int n = in.readInt();
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < n; i++) {
                map.put(in.readString(), in.readString());
            }
            return new RemoteMessage(map, in.readLong());
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}
