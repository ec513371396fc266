/*
 * Opens the metro.db SQLite database at version 1 and makes sure current_table exists, with an id,
 * a user id and eleven text fields. The single-argument constructor opens the database, keeps it
 * in the public db field and runs initStation's CREATE TABLE IF NOT EXISTS. Because of that
 * clause, building the helper again is harmless. dbQuery and getValueInt run raw SQL on that
 * field, and getDBGmtNow uses them to read the time from SQLite.
 */
package cn.quavevo.metrolibrary.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CurrentHelper extends SQLiteOpenHelper {
    private final static int DATABASE_VERSION = 1;
    private final static String DATABASE_NAME = "metro.db";

    /**
     * This constructor does not assign db, so dbQuery and the methods built on it rely on the
     * single-argument constructor.
     */
    public CurrentHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public CurrentHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // the table is created here on every open rather than in onCreate
        db = this.getWritableDatabase();
        db.execSQL(initStation());
    }

    public SQLiteDatabase db;
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

      public int getDBGmtNow() {
        // strftime('%s') applied to a local datetime treats local time as UTC. The result is epoch
        // seconds shifted by the device offset; in UTC+8 it is 28800 above the true value.
        String sql_value = "SELECT strftime('%s',datetime('now','localtime'));";
          Log.e("RRRRRRR",sql_value);
        return getValueInt(sql_value);
    }

    public int getValueInt(String sql) {
        int ret = 0;
        Cursor cursor = dbQuery(sql);
        if (cursor.getCount() > 0) {
            // dbQuery has already moved a non-empty cursor to its first row, so this reads the
            // first column of the first row. An empty result yields 0.
            ret = cursor.getInt(0);
            Log.e("HMDBHelper", "getValueInt " + ret);
        } else {
            Log.e("HMDBHelper", "getValueInt[null] ");
        }
        Log.e("RRRRRRR",ret+"");
        cursor.close();
        return ret;
    }


    public Cursor dbQuery(String query) {
        Cursor cursor = null;

        try {
            Log.e("CurrentHelper", "dbQuery SQL:" + query);
            cursor =db.rawQuery(query, null);
            Log.e("CurrentHelper", "dbQuery RET:" + cursor.getCount());
            // Moving to the first row here lets callers read columns at once. If rawQuery throws,
            // the exception is logged and the cursor stays null.
            if (cursor.getCount() != 0)
                cursor.moveToFirst();
        } catch (Exception e) {
            Log.e("CurrentHelper", "dbQuery Exception");
        }
        return cursor;
    }

    public String initStation() {
        return "CREATE TABLE IF NOT EXISTS current_table (ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "userId VARCHAR(32),"+

                "strCurSite VARCHAR(32),"+
                "strTransFlag VARCHAR(32)," +
                "strEntsite VARCHAR(32)," +
                "strEntTime VARCHAR(32)," +
                "strExtSite VARCHAR(32)," +
                "strExtTime VARCHAR(32)," +
                "strTransMoney VARCHAR(32)," +
                "strThisSum VARCHAR(32)," +
                "strThisCount VARCHAR(32)," +
                "strMac VARCHAR(32)," +
                "strCardCnt VARCHAR(32)" +
                ");";
    }
}
