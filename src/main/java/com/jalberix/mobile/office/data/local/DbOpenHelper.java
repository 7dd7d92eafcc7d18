/*
 * Opens or creates the office.db file at schema version 3. A fresh install runs onCreate, which
 * makes all three tables in one transaction, while an older file goes through onUpgrade, which
 * adds only what its version lacks.
 */
package com.jalberix.mobile.office.data.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {
  static final String DATABASE_NAME = "office.db";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, so each increase
   * needs a matching branch there.
   */
  static final int DATABASE_VERSION = 3;

  public DbOpenHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    super.onConfigure(db);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.beginTransaction();
    try {
      db.execSQL(Db.RibotProfileTable.CREATE);
      db.execSQL(Db.MessagesTable.CREATE);
      db.execSQL(Db.LocalFilesTable.CREATE);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Both branches are checked in order: upgrading from 1 to 3 creates local_files and then adds
    // local_flags, while upgrading from 2 to 3 only adds the column.
    if (oldVersion == 1 && newVersion >= 2) {
      db.execSQL(Db.LocalFilesTable.CREATE);
    }
    if ((oldVersion == 1 || oldVersion == 2) && newVersion == 3) {
      db.execSQL("ALTER TABLE " + Db.MessagesTable.TABLE_NAME + " ADD COLUMN "
              + Db.MessagesTable.COLUMN_LOCAL_FLAGS + " INTEGER DEFAULT 0");
    }
  }
}
