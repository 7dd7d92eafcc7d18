/*
 * Defines the three SQLite tables that DbOpenHelper creates and DatabaseHelper reads and writes,
 * and converts model objects to and from rows. Each nested class holds its table and column names,
 * a CREATE statement, a toContentValues method used for inserts and updates, and a parseCursor
 * method that reads the row at the cursor's current position. Messages store their ej payload as
 * JSON through WialonService.gson. Reading a message also adds local flag bits that depend on its
 * sid.
 */
package com.jalberix.mobile.office.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.mobile.office.data.model.Name;
import com.jalberix.mobile.office.data.model.Profile;
import com.jalberix.mobile.office.data.remote.WialonService;

import java.io.File;
import java.util.Date;

public class Db {
  public static abstract class RibotProfileTable {
    public static final String TABLE_NAME = "ribot_profile";

    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_FIRST_NAME = "first_name";
    public static final String COLUMN_LAST_NAME = "last_name";
    public static final String COLUMN_HEX_COLOR = "hex_color";
    public static final String COLUMN_DATE_OF_BIRTH = "date_of_birth";
    public static final String COLUMN_AVATAR = "avatar";
    public static final String COLUMN_BIO = "bio";

    /**
     * Email is the primary key, which setRibots relies on when inserting with CONFLICT_REPLACE;
     * date_of_birth is an INTEGER holding milliseconds.
     */
    public static final String CREATE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + COLUMN_EMAIL + " TEXT PRIMARY KEY, "

                    + COLUMN_FIRST_NAME + " TEXT NOT NULL, "
                    + COLUMN_LAST_NAME + " TEXT NOT NULL, "

                    + COLUMN_HEX_COLOR + " TEXT NOT NULL, "

                    + COLUMN_DATE_OF_BIRTH + " INTEGER NOT NULL, "

                    + COLUMN_AVATAR + " TEXT, "
                    + COLUMN_BIO + " TEXT "
                    + "); ";

    public static ContentValues toContentValues(Profile profile) {
      ContentValues values = new ContentValues();
      values.put(COLUMN_EMAIL, profile.email);
      values.put(COLUMN_FIRST_NAME, profile.name.first);
      values.put(COLUMN_LAST_NAME, profile.name.last);
      values.put(COLUMN_HEX_COLOR, profile.hexColor);
      // Stored as milliseconds since the epoch; parseCursor rebuilds a Date with the same value.
      values.put(COLUMN_DATE_OF_BIRTH, profile.dateOfBirth.getTime());
      values.put(COLUMN_AVATAR, profile.avatar);

      // A null bio is left out of the values, so an inserted row gets NULL in that column.
      if (profile.bio != null) values.put(COLUMN_BIO, profile.bio);

      return values;
    }

    public static Profile parseCursor(Cursor cursor) {
      Profile profile = new Profile();
      // Expects the cursor to be on a row already; a missing column makes getColumnIndexOrThrow
      // throw IllegalArgumentException.
      profile.email = cursor.getString(
              cursor.getColumnIndexOrThrow(Db.RibotProfileTable.COLUMN_EMAIL));

      profile.name = new Name();
      profile.name.first = cursor.getString(
              cursor.getColumnIndexOrThrow(Db.RibotProfileTable.COLUMN_FIRST_NAME));
      profile.name.last = cursor.getString(
              cursor.getColumnIndexOrThrow(Db.RibotProfileTable.COLUMN_LAST_NAME));
      profile.hexColor = cursor.getString(
              cursor.getColumnIndexOrThrow(Db.RibotProfileTable.COLUMN_HEX_COLOR));
      long time = cursor.getLong(
              cursor.getColumnIndexOrThrow(Db.RibotProfileTable.COLUMN_DATE_OF_BIRTH));
      profile.dateOfBirth = new Date(time);
      profile.avatar = cursor.getString(
              cursor.getColumnIndexOrThrow(Db.RibotProfileTable.COLUMN_AVATAR));
      profile.bio = cursor.getString(
              cursor.getColumnIndexOrThrow(Db.RibotProfileTable.COLUMN_BIO));
      return profile;
    }
  }

  public static abstract class MessagesTable {
    public static final String TABLE_NAME = "messages";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_SID = "sid";
    public static final String COLUMN_FLAGS = "flags";
    public static final String COLUMN_FILES = "files";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_EJ = "ej";
    public static final String COLUMN_LOCAL_FLAGS = "local_flags";

    /**
     * sid and local_flags default to 0, which matters when inserts leave them out; AUTOINCREMENT
     * keeps ids of deleted rows from being reused.
     */
    public static final String CREATE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_TIME + " INTEGER NOT NULL, "
                    + COLUMN_SID + " INTEGER DEFAULT 0, "
                    + COLUMN_FLAGS + " INTEGER NOT NULL, "
                    + COLUMN_FILES + " TEXT, "
                    + COLUMN_TEXT + " TEXT, "
                    + COLUMN_EJ + " TEXT, "
                    + COLUMN_LOCAL_FLAGS + " INTEGER DEFAULT 0 "
                    + "); ";

    /**
     * _id is not written, so an insert gets a fresh id and an update keeps the stored one. sid is
     * absent as well, so it defaults to 0 unless the caller adds it, as syncMessage does.
     */
    public static ContentValues toContentValues(Message message) {
      ContentValues values = new ContentValues();
      values.put(COLUMN_TEXT, message.p.text);
      values.put(COLUMN_TIME, message.t);

      values.put(COLUMN_FILES, message.p.files);
      values.put(COLUMN_FLAGS, message.p.flags);
      values.put(COLUMN_EJ, WialonService.gson.toJson(message.p.ej));
      // _flags is written unchanged, so a message read by parseCursor and stored again keeps the
      // bits that parseCursor added.
      values.put(COLUMN_LOCAL_FLAGS, message._flags);

      return values;
    }

    /**
     * Sets the fields of p directly, so it depends on new Message() already having a non-null p.
     */
    public static Message parseCursor(Cursor cursor) {
      Message message = new Message();
      message.t = cursor.getLong(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_TIME));
      message.p.text = cursor.getString(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_TEXT));
      message.p.files = cursor.getString(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_FILES));
      message.p.flags = cursor.getInt(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_FLAGS));
      message._id = cursor.getLong(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_ID));
      message._flags = cursor.getLong(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_LOCAL_FLAGS));

      // Rows not yet synced (sid 0) get local flags 3
      long sid = cursor.getInt(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_SID));
      // The bits are ORed onto the stored value: local_flags 8 reads as 11 when sid is 0 and stays
      // 8 when sid is 7.
      message._flags |= (sid == 0) ? 3L : 0L;

      // Parses the JSON written by toContentValues back into Message.Params.Extra with the same
      // Gson instance.
      message.p.ej = WialonService.gson.fromJson(
              cursor.getString(
                      cursor.getColumnIndex(Db.MessagesTable.COLUMN_EJ)), Message.Params.Extra.class);
      return message;
    }
  }

  public static abstract class LocalFilesTable {
    public static final String TABLE_NAME = "local_files";

    public static final String COLUMN_ID = "_id";
    /**
     * Although the column is named "name", it holds the file's absolute path.
     */
    public static final String COLUMN_PATH = "name";
    public static final String COLUMN_GUID = "guid";

    public static final String CREATE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_PATH + " TEXT, "
                    + COLUMN_GUID + " TEXT "
                    + "); ";

    public static ContentValues toContentValues(Pair<File, String> fileGuid) {
      ContentValues values = new ContentValues();
      // Storing the absolute path lets parseCursor rebuild a File that points at the same place
      // whatever the working directory.
      values.put(COLUMN_PATH, fileGuid.first.getAbsolutePath());
      values.put(COLUMN_GUID, fileGuid.second);
      return values;
    }

    public static Pair<File, String> parseCursor(Cursor cursor) {
      return new Pair<>(
              new File(cursor.getString(
                      cursor.getColumnIndexOrThrow(Db.LocalFilesTable.COLUMN_PATH))),
              cursor.getString(
                      cursor.getColumnIndexOrThrow(Db.LocalFilesTable.COLUMN_GUID)));
    }
  }


}
