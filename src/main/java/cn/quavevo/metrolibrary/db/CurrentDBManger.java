/*
 * Stores and reads back the latest transaction record for each user id in current_table, the
 * SQLite table that CurrentHelper creates. saveLastTrans deletes the user's rows and then inserts
 * one, so afterwards the table holds one row for that user. getLastTrans turns that row back into
 * a TransMsg, reading each column by name. Every method opens its database through the static
 * helper field.
 */
package cn.quavevo.metrolibrary.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.quavevo.metrolibrary.TransMsg;

public class CurrentDBManger {
    private Context mContext;
    /**
     * Static, so every instance shares it; each constructor call builds a new helper and
     * overwrites it, and all instances then use the one built last.
     */
    private static CurrentHelper orderDBHelper;

    public  CurrentDBManger(Context context){
        mContext = context;
        orderDBHelper = new CurrentHelper(context);
    }

    public void addOrder(TransMsg transMsg, String userId){
        Log.e("ADD", transMsg.getStrMac());
        SQLiteDatabase db = orderDBHelper.getWritableDatabase();
        // The array must stay in the same order as the column list: userId first, then the eleven
        // TransMsg fields. Earlier rows are left in place, so calling this alone for the same user
        // adds another row.
        db.execSQL("insert into current_table(userId,strCurSite,strTransFlag,strEntsite,strEntTime,strExtSite,strExtTime,strTransMoney,strThisSum,strThisCount,strMac,strCardCnt) values(?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{userId, transMsg.getStrCurSite(), transMsg.getStrTransFlag(),
                        transMsg.getStrEntsite(),transMsg.getStrEntTime(),transMsg.getStrExtSite(),
                        transMsg.getStrExtTime(),transMsg.getStrTransMoney(),transMsg.getStrThisSum(),
                        transMsg.getStrThisCount(),transMsg.getStrMac(),transMsg.getStrCardCnt()});
    }



    public void deleteOrder(String userId) {

        // With no rows for the user, the method returns before the delete runs.
        int orderCount = getOrderCount(userId);
        if (orderCount <= 0) {
            return;
        }
        SQLiteDatabase db = orderDBHelper.getWritableDatabase();
        db.execSQL("delete from current_table where userId=?", new Object[]{userId});

    }

    /**
     * Removes the rows of every user; the table itself remains.
     */
    public void deleteAll() {
        SQLiteDatabase db = orderDBHelper.getWritableDatabase();
        db.execSQL("delete from current_table");
    }




    public int getOrderCount(String userid) {
        SQLiteDatabase db = orderDBHelper.getWritableDatabase();
        // Counts by fetching every matching row and taking the cursor size.
        Cursor cursor = db.rawQuery("select * from current_table where userId=?", new String[]{userid});
        int number = cursor.getCount();
        cursor.close();
        Log.e("getOrderCount", "number:" + number);
        return number;
    }


    public void saveLastTrans(String userId, TransMsg trans) {
        // Deleting before inserting keeps one row per user. For example, after two saves for user
        // A, only the second record remains.
        deleteOrder(userId);
        addOrder(trans,userId);
    }

    public TransMsg get() {
        return null;
    }


    public TransMsg getLastTrans(String userId) {
        SQLiteDatabase db = orderDBHelper.getWritableDatabase();

        // Yields null when the user has no row. Columns are looked up by name, so their position
        // in the table does not affect the result.
        Cursor cursor = db.rawQuery("select * from current_table where userId= ?", new String[]{userId});
        TransMsg transMsg = null;
        if (cursor.getCount() > 0) {
            // every row is read; the last matching row wins
            while (cursor.moveToNext()) {
                String strCurSite = cursor.getString(cursor.getColumnIndex("strCurSite"));
                String strTransFlag = cursor.getString(cursor.getColumnIndex("strTransFlag"));
                String strEntsite = cursor.getString(cursor.getColumnIndex("strEntsite"));
                String strEntTime = cursor.getString(cursor.getColumnIndex("strEntTime"));
                String strExtSite = cursor.getString(cursor.getColumnIndex("strExtSite"));
                String strExtTime = cursor.getString(cursor.getColumnIndex("strExtTime"));
                String strTransMoney = cursor.getString(cursor.getColumnIndex("strTransMoney"));
                String strThisSum = cursor.getString(cursor.getColumnIndex("strThisSum"));
                String strThisCount = cursor.getString(cursor.getColumnIndex("strThisCount"));
                String strMac = cursor.getString(cursor.getColumnIndex("strMac"));
                String strCardCnt = cursor.getString(cursor.getColumnIndex("strCardCnt"));

                transMsg = new TransMsg(strCurSite,strTransFlag,strEntsite,strEntTime,
                       strExtSite, strExtTime, strTransMoney,strThisSum,
                        strThisCount, strMac,strCardCnt);
            }
        }
        cursor.close();
        return transMsg;
    }
}
