/*
 * Creates and versions the SQLite file that holds the cart table. SQLiteOpenHelper calls onCreate
 * when the database is first opened, and onUpgrade or onDowngrade when DB_VERSION differs from the
 * stored version. Both version changes drop the table and create it again, so every cart row is
 * lost.
 */
package com.fennorio.android.db.cart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fennorio.android.db.cart.ItemContract.ItemEntity;

public class ItemDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    private static final int DB_VERSION = 1;
    /**
     * Name of the database file on the device.
     */
    private static final String DB_NAME = "com.fennorio.com.cart.db";

    /**
     * SQLite gives decimal(8,2) numeric affinity and does not enforce VARCHAR lengths, so prices
     * are not rounded to two places and longer strings are still stored.
     */
    private static final String SQL_CREATE =
            "CREATE TABLE " + ItemEntity.TABLE_NAME + "(" +
                    ItemEntity.COLUMN_PK + " VARCHAR(32) PRIMARY KEY, " +
                    ItemEntity.COLUMN_IMAGE + " VARCHAR(200) , " +
                    ItemEntity.COLUMN_NAME + " VARCHAR(255) , " +
                    ItemEntity.COLUMN_EXPRESS_FEE + " decimal(8,2)    , " +
                    ItemEntity.COLUMN_PRICE + " decimal(8,2)    , " +
                    ItemEntity.COLUMN_INSTALL_FEE + " decimal(8,2)    , " +
                    ItemEntity.COLUMN_SRC_PRICE + " decimal(8,2)    , " +
                    ItemEntity.COLUMN_COUNT + " INTEGER , " +
                    ItemEntity.COLUMN_DEPOSIT + " decimal(8,2), "+
                    ItemEntity.COLUMN_USE_COUPON + " INTEGER, "+
                    ItemEntity.COLUMN_SHIP_TYPE + " INTEGER "+
                    ")";
    
    private static final String SQL_DROP = "DROP TABLE IF EXISTS "+ItemEntity.TABLE_NAME;

    public ItemDBHelper(Context context) {
        // A null factory makes queries use the default cursor.
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the data and start over
        db.execSQL(SQL_DROP);
        // Recreates the table empty after the drop.
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade takes the same drop-and-recreate path as an upgrade.
        onUpgrade(db, oldVersion, newVersion);
    }
}
