/*
 * Holds a chat message that Gson maps from the server fields, plus transient local fields (id,
 * state flags and attached file Uris) that Gson skips. The is-methods read single bits of the two
 * flag fields, and identity rests only on the local id. The Parcelable methods write and read
 * every field, local ones included, in one fixed order, so a message can pass between components
 * intact.
 */
package com.jalberix.mobile.office.data.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat message as the server sends it (t, f, p) with the local fields that start with '_'.
 * p.flags: 1 sent by the driver, 2 SMS. _flags: 1 pending, 2 failed, 4 position pending, 8 unread.
 */
public class Message implements Parcelable {

    public long t;
    public long f;
    public Params p = new Params();

    /**
     * Null until the message is stored locally.
     */
    public transient Long _id;
    public transient long _flags;
    public transient List<Uri> _files;

    public static class Params {
        public String text = "";
        public String files = "";
        public int flags;
        public Extra ej = new Extra();

        public static class Extra {
            public Long ts;
            public String fl;
            public Position pos;

            public static class Position {
                public Double x;
                public Double y;
                public Long t;
                public String n;
            }
        }
    }

    public Message() {
    }

    public boolean isLocal() {
        return (p.flags & 1) == 1;
    }

    public boolean isSms() {
        return (p.flags & 2) == 2;
    }

    /**
     * True while bit 2 is clear; for example _flags 8 gives true, while 10 (8 + 2) gives false.
     */
    public boolean isSent() {
        return (_flags & 2L) == 0;
    }

    /**
     * True while bit 1 is clear; for example _flags 9 (8 + 1) gives false.
     */
    public boolean isDelivered() {
        return (_flags & 1L) == 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two separate instances with a null _id are never equal, even when all other fields
        // match; hashCode gives 0 for them.
        return o == this || o instanceof Message && _id != null && _id.equals(((Message) o)._id);
    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }

    private static final Gson GSON = new Gson();

    protected Message(Parcel in) {
        t = in.readLong();
        f = in.readLong();
        p.text = in.readString();
        p.files = in.readString();
        p.flags = in.readInt();
        // Extra crosses the parcel as one JSON string, so its nested Position needs no parcel code
        // of its own.
        p.ej = GSON.fromJson(in.readString(), Params.Extra.class);
        // readValue gives back null for a null id, which matches writeValue.
        _id = (Long) in.readValue(Long.class.getClassLoader());
        _flags = in.readLong();
        // A 1 marker means a file list follows; with 0, _files stays null rather than becoming an
        // empty list.
        if (in.readInt() == 1) {
            _files = new ArrayList<>();
            in.readTypedList(_files, Uri.CREATOR);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(t);
        dest.writeLong(f);
        dest.writeString(p.text);
        dest.writeString(p.files);
        dest.writeInt(p.flags);
        dest.writeString(GSON.toJson(p.ej));
        dest.writeValue(_id);
        dest.writeLong(_flags);
        // This order must mirror the Parcel constructor exactly; otherwise the values would land
        // in the wrong fields.
        dest.writeInt(_files != null ? 1 : 0);
        if (_files != null) {
            dest.writeTypedList(_files);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
