/*
 * Names the cart table and its columns as constants, so the CREATE statement in ItemDBHelper and
 * the queries in Cart use the same strings. ItemEntity implements BaseColumns, which adds _ID and
 * _COUNT names, but the created table uses pk as its key.
 */
package com.fennorio.android.db.cart;

import android.provider.BaseColumns;

public final class ItemContract {
    public abstract static class ItemEntity implements BaseColumns {
        public static final String TABLE_NAME       = "cart_item_entity";
        /**
         * Primary key holding the product id as text.
         */
        public static final String COLUMN_PK        = "pk";
        public static final String COLUMN_IMAGE     = "image";
        public static final String COLUMN_NAME      = "name";
        public static final String COLUMN_EXPRESS_FEE = "express_fee";//快递费
        public static final String COLUMN_INSTALL_FEE = "install_fee";//安装费
        public static final String COLUMN_PRICE     = "price";
        public static final String COLUMN_SRC_PRICE = "src_price";
        /**
         * Quantity of the product in the cart.
         */
        public static final String COLUMN_COUNT     = "count";
        public static final String COLUMN_DEPOSIT   = "deposit";//押金
        public static final String COLUMN_USE_COUPON= "use_coupon";//是否可用优惠券
        public static final String COLUMN_SHIP_TYPE = "ship_type";
        
    }
}
