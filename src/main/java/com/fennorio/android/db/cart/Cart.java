/*
 * Keeps shopping-cart items in a local SQLite table, one row per product id. Every method gets a
 * writable database from ItemDBHelper, runs its statement and closes the database before
 * returning, so no connection is held between calls. add inserts a new row with count 1 or adds 1
 * to the count of an existing row, updateCount, remove and clear change rows, and size and
 * getProducts read them back, getProducts rebuilding Product objects from the columns.
 */
package com.fennorio.android.db.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.fennorio.android.db.cart.ItemContract.ItemEntity;
import com.fennorio.android.ui.SpecialProductDetailActivity.Product;
import com.fennorio.android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class Cart{
    /**
     * Opens and creates the cart database; built once per Cart.
     */
    private ItemDBHelper dbHelper;
    private Context context;

    public Cart(Context context){
        this.context = context;
        this.dbHelper = new ItemDBHelper(context);
    }
	
    
    /**
     * Returns true on every path, including when the insert fails.
     */
    public boolean add(Product product){
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // Looks the product up by pk, passing the id as a bound argument.
        Cursor cursor = db.rawQuery("SELECT * FROM " + ItemEntity.TABLE_NAME + " WHERE " + ItemEntity.COLUMN_PK + " = ?", new String[]{String.valueOf(product.id)});
        Log.d(this, product.price+"");
        // No row yet: insert one; otherwise the else branch bumps the stored count.
        if(cursor.getCount() == 0){
            ContentValues values = new ContentValues();
            values.put(ItemEntity.COLUMN_PK, product.id);
            values.put(ItemEntity.COLUMN_NAME, product.name);
            values.put(ItemEntity.COLUMN_PRICE, product.price);
            values.put(ItemEntity.COLUMN_SRC_PRICE, product.srcPrice);
            values.put(ItemEntity.COLUMN_NAME, product.name);
            // A new row always starts with a count of 1.
            values.put(ItemEntity.COLUMN_COUNT, 1);
            values.put(ItemEntity.COLUMN_IMAGE, product.image);
            values.put(ItemEntity.COLUMN_INSTALL_FEE, product.installFee);
            values.put(ItemEntity.COLUMN_EXPRESS_FEE, product.expressFee);
            values.put(ItemEntity.COLUMN_DEPOSIT, product.deposit);
            values.put(ItemEntity.COLUMN_SHIP_TYPE, product.shipType);
            values.put(ItemEntity.COLUMN_USE_COUPON, product.useCoupon);
            // A constraint exception from the insert is caught and ignored, leaving the table as
            // it was.
            try{
                db.insert(ItemEntity.TABLE_NAME, null, values);
            }catch(SQLiteConstraintException e){
                
            }
        }else{
            // The increment happens inside SQL, so a count of 2 becomes 3 without reading it
            // first.
            db.execSQL("UPDATE " + ItemEntity.TABLE_NAME + " SET " + ItemEntity.COLUMN_COUNT + " = "+ItemEntity.COLUMN_COUNT+"+1 WHERE " + ItemEntity.COLUMN_PK + " = ?", new Object[]{String.valueOf(product.id)});
            Log.d(this, "UPDATE " + ItemEntity.TABLE_NAME + " SET " + ItemEntity.COLUMN_COUNT + " = "+ItemEntity.COLUMN_COUNT+"+1 WHERE " + ItemEntity.COLUMN_PK + " = \"" + product.id +"\"");
        }
        cursor.close();
        db.close();

        return true;
    }

    /**
     * 更新商品数目
     * @param pk 商品主键
     * @param count 新的数目
     */
    public void updateCount(String pk, int count){
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // count is written into the SQL text while pk is bound; count 5 gives "SET count = 5", and
        // zero or negative values are stored as given.
        db.execSQL("UPDATE " + ItemEntity.TABLE_NAME + " SET " + ItemEntity.COLUMN_COUNT + " = "+count+" WHERE " + ItemEntity.COLUMN_PK + " = ?", new Object[]{String.valueOf(pk)});
        db.close();
    }

	/**
	 * 清空购物车
	 */
	public void clear() {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// Removes every row but keeps the table.
		db.execSQL("DELETE FROM " + ItemEntity.TABLE_NAME);
        db.close();
	}

	public boolean remove(String pk) {
		// A null pk returns false without opening the database; any other pk returns true even
		// when no row matches.
		if (pk == null){
			return false;
		}
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM " + ItemEntity.TABLE_NAME + " WHERE " + ItemEntity.COLUMN_PK + " = ?", new Object[]{pk});
        db.close();
		return true;
	}


	public int size(){
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // Counts rows, i.e. distinct products, not total quantity: rows with counts 3 and 1 give
        // 2.
        Cursor cursor = db.rawQuery("select " + ItemEntity.COLUMN_PK + " from " + ItemEntity.TABLE_NAME, null);

        int count = cursor.getCount();
        cursor.close();
        db.close();
		return count;
	}

    public List<Product> getProducts(){

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // No ORDER BY, so the list follows whatever order SQLite returns.
        Cursor cursor = db.rawQuery("SELECT * FROM " + ItemEntity.TABLE_NAME, null);
        List<Product> list = new LinkedList<Product>();
        // moveToFirst is false on an empty table, so an empty list is returned.
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                Product product = new Product();
                // Column indexes are looked up by name, so column order in the table does not
                // matter.
                product.id = cursor.getString(cursor.getColumnIndex(ItemEntity.COLUMN_PK));
                product.name = cursor.getString(cursor.getColumnIndex(ItemEntity.COLUMN_NAME));
                product.srcPrice = cursor.getDouble(cursor.getColumnIndex(ItemEntity.COLUMN_SRC_PRICE));
                product.price = cursor.getDouble(cursor.getColumnIndex(ItemEntity.COLUMN_PRICE));
                product.expressFee = cursor.getDouble(cursor.getColumnIndex(ItemEntity.COLUMN_EXPRESS_FEE));
                product.installFee = cursor.getDouble(cursor.getColumnIndex(ItemEntity.COLUMN_INSTALL_FEE));
                product.deposit = cursor.getDouble(cursor.getColumnIndex(ItemEntity.COLUMN_DEPOSIT));
                product.count = cursor.getInt(cursor.getColumnIndex(ItemEntity.COLUMN_COUNT));
                product.image = cursor.getString(cursor.getColumnIndex(ItemEntity.COLUMN_IMAGE));
                product.shipType = cursor.getInt(cursor.getColumnIndex(ItemEntity.COLUMN_SHIP_TYPE));
                product.useCoupon = cursor.getInt(cursor.getColumnIndex(ItemEntity.COLUMN_USE_COUPON));
                // Advancing before the add is harmless because the product is already filled in.
                cursor.moveToNext();
                list.add(product);
            }
        }
        Log.d(this, list.toString());
        cursor.close();
        db.close();
        return list;
    }
}
