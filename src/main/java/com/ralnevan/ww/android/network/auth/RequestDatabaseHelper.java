/*
 * Stores queued requests in a SQLite table named requests, where each row holds an auto-increment
 * id, a priority, a type and a text payload. enqueue appends a payload to existing rows of the
 * same type still under PAYLOAD_THRESHOLD characters, or else inserts a new row. peekNext reads
 * the row with the lowest priority and then lowest id, and removeById deletes a row by id.
 * mergePayloads folds short rows of one type into larger ones. All four are synchronized, go
 * through getDatabase, and close the database before returning, so the next call reopens it.
 */
package com.ralnevan.ww.android.network.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.ralnevan.global.android.util.DebugLog;

public final class RequestDatabaseHelper extends SQLiteOpenHelper {
  private SQLiteDatabase _db;

  /**
   * This is the upper bound on rows mergePayloads reads per query.
   */
  private static final int MAX_ROWS_TO_PROCESS_AT_ONCE = 512;
  /**
   * This is the payload length in characters below which a row can still take appended or merged
   * data.
   */
  private static final int PAYLOAD_THRESHOLD = 32768;
  /**
   * A mergePayloads pass stops once batchCount reaches 32768 × 24 = 786432, and the outer loop
   * then queries again.
   */
  private static final int BATCH_THRESHOLD = 24;

  SQLiteStatement updateStatement = null;

  public RequestDatabaseHelper(Context context) {
    super(context, "requests", null, 1);

    // Opening the database here runs onCreate on first use, so the table exists before any other
    // call; the statement and connection are closed right away.
    updateStatement = getDatabase().compileStatement("UPDATE requests SET payload=payload||? WHERE type=? AND length(payload) < ?");
    updateStatement.close();
    getDatabase().close();
  }

  @Override
  public synchronized void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE requests (id INTEGER PRIMARY KEY AUTOINCREMENT, priority INTEGER, type TEXT, payload TEXT);");
    db.execSQL("CREATE INDEX idx1 ON requests(id, priority);");
  }

  @Override
  public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // No upgrades needed.
  }

  private int peekCount = 0;
  public synchronized QueuedRequest peekNext() {
     peekCount = 0;
     // Returns at most one row ordered by priority then id, so lower priority numbers come first
     // and ties go in insertion order.
     Cursor query =
       getDatabase().query(
           "requests",
           new String[] {"id, priority, type, payload"},
           null,
           null,
           null,
           null,
           "priority ASC, id ASC",
           "1");
     try {
       query.moveToNext();
       try {
         int id = query.getInt(0);
         int priority = query.getInt(1);
         String type = query.getString(2);
         String payload = query.getString(3);
         return new QueuedRequest(id, priority, type, payload);
       } catch (CursorIndexOutOfBoundsException ex) {
         return null;
       }
     } finally {
       query.close();
       getDatabase().close();
     }
  }

  public synchronized int enqueue(String type, String payload) {
    // The SQL appends the new payload with no separator to every row of this type whose payload is
    // shorter than 32768 characters.
    updateStatement = getDatabase().compileStatement("UPDATE requests SET payload=payload||? WHERE type=? AND length(payload) < ?");

    try {
      updateStatement.bindString(1, payload);
      updateStatement.bindString(2, type);
      updateStatement.bindLong(3, PAYLOAD_THRESHOLD);
      updateStatement.execute();

      // total_changes() counts rows changed on this connection since it was opened; any count
      // above zero returns 1 rather than a row id.
      Cursor query = getDatabase().rawQuery("SELECT total_changes()", null);
      try {
        if (query.moveToNext()) {
          int changes = query.getInt(0);
          if (changes > 0) {
            return 1;
          }
        }
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("payload", payload);
        // Otherwise a new row is inserted without a priority, and its row id is returned cast to
        // int, or -1 if the insert fails.
        return (int)getDatabase().insert("requests", null, values);
      } finally {
        query.close();
      }
    } finally {
      updateStatement.close();
      getDatabase().close();
    }
  }

  public synchronized void removeById(int id) {
    getDatabase().delete("requests", "id=?", new String[] {String.valueOf(id)});
    getDatabase().close();
  }

  private synchronized SQLiteDatabase getDatabase() {
    // Reopens when the connection was never opened or was closed by an earlier method.
    if (_db == null || !_db.isOpen())
    {
      _db = getWritableDatabase();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        Cursor journalMode = _db.rawQuery("PRAGMA journal_mode = WAL", null);
        journalMode.moveToFirst();
        journalMode.close();
      }
      else {
        _db.execSQL("PRAGMA synchronous = 0");
      }
    }

    return _db;
  }

  public synchronized boolean mergePayloads(String type) {
    SQLiteDatabase db = getDatabase();
    try {
      // All deletes and inserts share one transaction, and only leaving the loop through the break
      // marks it successful, so an exception rolls back every merge.
      db.beginTransaction();
      while (true) {
        int batchCount;
        Cursor r;
        batchCount = 0;
        r = db.query(
            "requests",
            new String[] {"id, priority, payload"},
            "length(payload) < " + PAYLOAD_THRESHOLD + " AND type=?",
            new String[] {type},
            null,
            null,
            "id ASC LIMIT " + MAX_ROWS_TO_PROCESS_AT_ONCE);
        try {
          // Fewer than two short rows of this type means nothing is left to merge.
          if (r.getCount() < 2)
            break;

          String merged = "";
          boolean rNext = r.moveToNext();
          while (rNext)
          {
            int id = r.getInt(0);
            int priority = r.getInt(1);
            // Each row is deleted as it is read and its payload is appended with a CRLF; a written
            // merged row keeps the priority of the last row read before it.
            if (db.delete("requests", "id=" + id, new String[] {}) == 1) {
              DebugLog.logInfo("RequestDatabaseHelper", "Removed id: " + id);
            } else {
              DebugLog.logError("RequestDatabaseHelper", "Couldn't remove id " + id);
            }
            merged += r.getString(2) + "\r\n";
            rNext = r.moveToNext();
            // Adds the running length of merged, not the row length, so the total grows faster than the
            // data actually merged.
            batchCount += merged.length();
            // Write a merged row once it exceeds the threshold or the rows run out
            if (merged.length() > PAYLOAD_THRESHOLD || !rNext)
            {
              // Three 10000-character rows reach merged lengths 10002, 20004 and 30006; the third
              // is the last row, so one 30006-character row is written, and the next query finds
              // only that row and stops.
              ContentValues values = new ContentValues();
              values.put("priority", priority);
              values.put("type", type);
              values.put("payload", merged);
              long insertedId = db.insert("requests", null, values);
              DebugLog.logInfo("RequestDatabaseHelper", "Inserted id: " + insertedId);
              merged = "";

              if (batchCount >= (PAYLOAD_THRESHOLD * BATCH_THRESHOLD))
              {
                // Ending this pass early makes the outer loop query again from the lowest id.
                rNext = false;
              }
            }
          }
        } finally {
          r.close();
        }
      }
      db.setTransactionSuccessful();
      return true;
    } finally {
      db.endTransaction();
      db.close();
    }
  }
}
