/*
 * Stores ribot profiles, messages and file-to-guid pairs in SQLite through an SqlBrite
 * BriteDatabase built from DbOpenHelper. The Db table classes do all row conversion, so the
 * methods here only build SQL, walk cursors and choose between insert, update and delete.
 * syncMessage matches an incoming message against a stored row and keeps bit 8 of that row's local
 * flags. syncMessages wraps many such calls and then prunes other-sid rows in the synced time
 * range, all in one transaction. Message reads run at call time and return a one-shot Observable,
 * while getRibots returns a query that emits again when its table changes.
 */
package com.jalberix.mobile.office.data.local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.jalberix.mobile.office.data.model.Message;
import com.jalberix.mobile.office.data.model.Ribot;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import timber.log.Timber;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class DatabaseHelper {
  private final BriteDatabase mDb;

  /**
   * All reads and writes go through this one BriteDatabase, so its table-change notifications
   * reach getRibots subscribers.
   */
  public DatabaseHelper(DbOpenHelper dbOpenHelper) {
    this.mDb = SqlBrite.create().wrapDatabaseHelper(dbOpenHelper);
  }

  public BriteDatabase getBriteDb() {
    return mDb;
  }

  /**
   * Nothing runs until subscription, and each subscription rebuilds the whole ribot_profile table:
   * the old rows are deleted and every profile is inserted inside one transaction. A ribot is
   * emitted only if its insert returns a non-negative row id. CONFLICT_REPLACE means a later ribot
   * with the same email overwrites the earlier row.
   */
  public Observable<Ribot> setRibots(final Collection<Ribot> newRibots) {
    return Observable.create(new Observable.OnSubscribe<Ribot>() {
      @Override
      public void call(Subscriber<? super Ribot> subscriber) {
        if (!subscriber.isUnsubscribed()) {
          BriteDatabase.Transaction transaction = mDb.newTransaction();
          try {
            mDb.delete(Db.RibotProfileTable.TABLE_NAME, null);
            for (Ribot ribot : newRibots) {
              long result = mDb.insert(Db.RibotProfileTable.TABLE_NAME,
                      Db.RibotProfileTable.toContentValues(ribot.profile),
                      SQLiteDatabase.CONFLICT_REPLACE);
              if (result >= 0) subscriber.onNext(ribot);
            }
            transaction.markSuccessful();
            subscriber.onCompleted();
          } finally {
            // end() commits only if markSuccessful ran, so an exception from delete or insert
            // leaves the previous rows in place.
            transaction.end();
          }
        }
      }
    });
  }

  /**
   * SqlBrite runs this SELECT again and emits a freshly parsed list whenever ribot_profile changes
   * through mDb, for example after setRibots commits.
   */
  public Observable<List<Ribot>> getRibots() {
    return mDb.createQuery(Db.RibotProfileTable.TABLE_NAME,
            "SELECT * FROM " + Db.RibotProfileTable.TABLE_NAME)
            .mapToList(new Func1<Cursor, Ribot>() {
              @Override
              public Ribot call(Cursor cursor) {
                return new Ribot(Db.RibotProfileTable.parseCursor(cursor));
              }
            });
  }

  /**
   * Returns set of pending messages (sid = 0)
   * @return Observable of pending messages
   */
  public Observable<List<Message>> getUnsentMessages() {
    // The query runs once, when this method is called rather than on subscription, and the
    // Observable replays that snapshot.
    List<Message> messages = new ArrayList<>();

    // The flags test keeps rows whose two lowest bits are exactly 01: flags 5 gives 5 & 3 = 1 and
    // matches, while flags 3 and 2 give 3 and 2 and do not. In SQLite, & binds tighter than =.
    Cursor cursor = mDb.query(
            "SELECT * FROM " + Db.MessagesTable.TABLE_NAME
                    + " WHERE "
                    + Db.MessagesTable.COLUMN_SID + " = ?" + " AND "
                    + Db.MessagesTable.COLUMN_FLAGS + " & " + 3 + " = " + 1,
            String.valueOf(0));

    while (cursor.moveToNext()) {
      messages.add(Db.MessagesTable.parseCursor(cursor));
    }
    cursor.close();

    return Observable.just(messages);
  }

  /**
   * Return limited set of messages which time < to specified param (pagination from cache)
   *
   * Observable is sorted in ascending order for time values
   *
   * @param to the upper limit of messages time
   * @param limit maximum count of messages which are contains in observable
   * @return the set of messages starts from 'to' value limited by 'limit'
   */
  public Observable<List<Message>> getMessages(long to, int limit) {
    // Zero is replaced by the current time in whole seconds (milliseconds divided by 1000, so
    // 123456 becomes 123).
    if (to == 0) to = System.currentTimeMillis() / 1000;

    List<Message> messages = new ArrayList<>();

    // Sorting descending selects the newest `limit` rows below `to`, and walking the cursor
    // backwards returns them oldest first. With times 10, 20, 30, 40, to = 35 and limit 2, the
    // query yields 30, 20 and the list becomes 20, 30.
    Cursor cursor =  mDb.query(
            "SELECT * FROM " + Db.MessagesTable.TABLE_NAME + " WHERE "
                    + Db.MessagesTable.COLUMN_TIME + " < ?"
                    + " ORDER BY " + Db.MessagesTable.COLUMN_TIME
                    + " DESC LIMIT ?",
            String.valueOf(to), String.valueOf(limit));

    // Invert results
    if (cursor.moveToLast()) {
      do {
        messages.add(Db.MessagesTable.parseCursor(cursor));
      }
      while (cursor.moveToPrevious());
    }
    cursor.close();

    return Observable.just(messages);
  }

  public void addMessage(Message message) {
    // The returned row id is stored on the message so later calls such as markSmsMessageAsSent can
    // find the row by _id. toContentValues writes no sid, so the row gets the column default 0 and
    // is returned by getUnsentMessages if its flags also match.
    message._id = mDb.insert(Db.MessagesTable.TABLE_NAME,
            Db.MessagesTable.toContentValues(message));

    Timber.d("Inserted new local message to the db with id %d", message._id);
  }

  public void markSmsMessageAsSent(long id) {

    // The row is read only to check that it exists; an unknown id updates nothing.
    Cursor cursor = mDb.query(
            "SELECT * FROM " + Db.MessagesTable.TABLE_NAME + " WHERE "
                    + Db.MessagesTable.COLUMN_ID + " = ?",
            String.valueOf(id));

    if (cursor.moveToFirst()) {
      ContentValues cv = new ContentValues();

      cv.put(Db.MessagesTable.COLUMN_SID, 1); // Non-zero sid removes the row from the unsent query
      int result = mDb.update(
              Db.MessagesTable.TABLE_NAME, cv,
              Db.MessagesTable.COLUMN_ID + " = ? ",
              new String[] { String.valueOf(id) });

      Timber.d("Marked as sent SMS message from db with id %d, result is %d", id, result);
    }
    cursor.close();
  }

  public void markMessageAsRead(long id) {
    Cursor cursor = mDb.query(
            "SELECT * FROM " + Db.MessagesTable.TABLE_NAME + " WHERE "
                    + Db.MessagesTable.COLUMN_ID + " = ?",
            String.valueOf(id));
    if (cursor.moveToFirst()) {
      long localFlags = cursor.getLong(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_LOCAL_FLAGS));

      ContentValues cv = new ContentValues();
      // Only bit 8 is cleared and the other stored bits are kept, so 13 becomes 5. The stored
      // value is read first because the update replaces the whole column.
      cv.put(Db.MessagesTable.COLUMN_LOCAL_FLAGS, localFlags & ~8L);

      int result = mDb.update(
              Db.MessagesTable.TABLE_NAME, cv,
              Db.MessagesTable.COLUMN_ID + " = ? ",
              new String[] { String.valueOf(id) });

      Timber.d("Marked as read message from db with id %d, result is %d", id, result);
    }
    cursor.close();
  }

  /**
   * Returns null when no row has this id; the finally block closes the cursor on both the found
   * and the not-found path.
   */
  public Message getMessageById(long id) {

    Cursor cursor = mDb.query(
            "SELECT * FROM " + Db.MessagesTable.TABLE_NAME + " WHERE "
                    + Db.MessagesTable.COLUMN_ID + " = ?",
            String.valueOf(id));

    try {
      if (cursor.moveToFirst()) {
        return Db.MessagesTable.parseCursor(cursor);
      }
    } finally {
      cursor.close();
    }

    return null;
  }

  public void syncMessageById(Message message, int sid) {
    // Clear flag 0x10 before storing
    message.p.flags &= ~0x10;

    // The bit is cleared on the caller's own message, so flags 0x13 are both stored and left on
    // the object as 0x03.
    ContentValues cv = Db.MessagesTable.toContentValues(message);
    cv.put(Db.MessagesTable.COLUMN_SID, sid);

    // Matches by the message's own _id; if no row has it, a new row is inserted and _id is
    // replaced by the new row id.
    Cursor cursor = mDb.query(
            "SELECT * FROM " + Db.MessagesTable.TABLE_NAME + " WHERE "
                    + Db.MessagesTable.COLUMN_ID + " = ?",
            String.valueOf(message._id));

    if (cursor.moveToFirst()) {

      // Save local flags properly to new values
      long oldLocalFlags = cursor.getLong(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_LOCAL_FLAGS));
      // Keep local flag 8 from the stored row, otherwise the new values override it
      if ((oldLocalFlags & 8L) == 8L) {
        // For example, stored local_flags 9 and incoming _flags 2 write 10; without this step the
        // update would write 2.
        Long newLocalFlags = cv.getAsLong(Db.MessagesTable.COLUMN_LOCAL_FLAGS);
        newLocalFlags |= 8L;
        cv.put(Db.MessagesTable.COLUMN_LOCAL_FLAGS, newLocalFlags);
      }

      message._id = cursor.getLong(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_ID));
      int result = mDb.update(
              Db.MessagesTable.TABLE_NAME, cv,
              Db.MessagesTable.COLUMN_ID + " = ? ",
              new String[] { String.valueOf(message._id)});

      Timber.d("Updated message from db with id %d, result is %d", message._id, result);
    }
    else {
      message._id = mDb.insert(Db.MessagesTable.TABLE_NAME, cv);

      Timber.d("Inserted new message to the db with id %d", message._id);
    }
    cursor.close();
  }

  /**
   * Matches by content rather than by id. A message that is not an SMS must agree with a stored
   * row on time, text and flags, while an SMS needs only text and flags, so an SMS updates the
   * first stored row with its text and flags whatever that row's time. The flags compared are the
   * ones after bit 0x10 is cleared, which is also how they are stored.
   */
  public void syncMessage(Message message, int sid) {
    // Clear flag 0x10 before storing
    message.p.flags &= ~0x10;

    ContentValues cv = Db.MessagesTable.toContentValues(message);
    cv.put(Db.MessagesTable.COLUMN_SID, sid);

    Cursor cursor;

    if (!message.isSms())
      cursor = mDb.query(
              "SELECT * FROM " + Db.MessagesTable.TABLE_NAME + " WHERE "
                      + Db.MessagesTable.COLUMN_TIME + " = ?" + " AND "
                      + Db.MessagesTable.COLUMN_TEXT + " = ?" + " AND "
                      + Db.MessagesTable.COLUMN_FLAGS + " = ?",
              String.valueOf(message.t),
              message.p.text,
              String.valueOf(message.p.flags));
    else
      cursor = mDb.query(
              "SELECT * FROM " + Db.MessagesTable.TABLE_NAME + " WHERE "
                      + Db.MessagesTable.COLUMN_TEXT + " = ?" + " AND "
                      + Db.MessagesTable.COLUMN_FLAGS + " = ?",
              message.p.text,
              String.valueOf(message.p.flags));

    // On a match, the stored _id is copied onto the message and that row is updated with the new
    // values and sid, keeping stored bit 8 as in syncMessageById.
    if (cursor.moveToFirst()) {

      // Save local flags properly to new values
      long oldLocalFlags = cursor.getLong(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_LOCAL_FLAGS));
      // Keep local flag 8 from the stored row, otherwise the new values override it
      if ((oldLocalFlags & 8L) == 8L) {
        Long newLocalFlags = cv.getAsLong(Db.MessagesTable.COLUMN_LOCAL_FLAGS);
        newLocalFlags |= 8L;
        cv.put(Db.MessagesTable.COLUMN_LOCAL_FLAGS, newLocalFlags);
      }

      message._id = cursor.getLong(
              cursor.getColumnIndexOrThrow(Db.MessagesTable.COLUMN_ID));
      int result = mDb.update(
              Db.MessagesTable.TABLE_NAME, cv, Db.MessagesTable.COLUMN_ID + " = ? ",
              new String[] { String.valueOf(message._id) });

      Timber.d("Updated message from db with id %d, result is %d", message._id, result);
    }
    else {
      // With no match, a new row with the given sid is inserted and its id is stored on the
      // message.
      message._id = mDb.insert(Db.MessagesTable.TABLE_NAME, cv);

      Timber.d("Inserted new message to the db with id %d", message._id);
    }
    cursor.close();
  }

  public void syncMessages(final List<Message> messages, final int sid) {
    // Every syncMessage call and the clean-up delete share this transaction, so an exception
    // anywhere commits none of them.
    BriteDatabase.Transaction transaction = mDb.newTransaction();
    try {

      // The bounds start inverted so the first message sets both. An empty list leaves them at
      // Long.MAX_VALUE and Long.MIN_VALUE, and a BETWEEN whose lower bound is above its upper
      // bound deletes nothing.
      long startIndex = Long.MAX_VALUE;
      long endIndex = Long.MIN_VALUE;

      // Then add new messages to the database
      for (Message message : messages) {
        startIndex = Math.min(startIndex, message.t);
        endIndex = Math.max(endIndex, message.t);
        // Sync or add new message
        syncMessage(message, sid);
      }

      // Delete non-pending messages in the synced time range that have another sid
      int result = mDb.delete(
              Db.MessagesTable.TABLE_NAME,
              Db.MessagesTable.COLUMN_TIME + " BETWEEN ? AND ?"
                      + " AND " + Db.MessagesTable.COLUMN_SID + " != ? AND " + Db.MessagesTable.COLUMN_SID + " != 0",
              String.valueOf(startIndex),
              String.valueOf(endIndex),
              String.valueOf(sid));

      Timber.d("Removed %d messages on db synchronization", result);

      transaction.markSuccessful();
    } finally {
      transaction.end();
    }
  }

  public void clearMessages() {
    // Deletes every message row, pending ones included, in one statement.
    mDb.delete(Db.MessagesTable.TABLE_NAME, null);
  }

  public void addLocalFile(Pair<File, String> fileGuid) {
    // Stores the file's absolute path with its guid; the table has no unique constraint, so the
    // same guid can be stored more than once.
    mDb.insert(Db.LocalFilesTable.TABLE_NAME,
            Db.LocalFilesTable.toContentValues(fileGuid));
  }

  public Pair<File, String> getLocalFile(String guid) {
    // String.valueOf turns a null guid into the text "null", so a null lookup searches for that
    // literal string. The first matching row is returned, or null if there is none.
    Cursor cursor = mDb.query(
            "SELECT * FROM " + Db.LocalFilesTable.TABLE_NAME + " WHERE "
                    + Db.LocalFilesTable.COLUMN_GUID + " = ?",
            String.valueOf(guid));

    try {
      if (cursor.moveToFirst()) {
        return Db.LocalFilesTable.parseCursor(cursor);
      }
      else return null;
    } finally {
      cursor.close();
    }
  }
}
