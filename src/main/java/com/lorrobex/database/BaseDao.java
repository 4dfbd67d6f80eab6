package com.lorrobex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BaseDao {

    protected SQLiteDatabase database = null;
    protected DatabaseHelper helper = null;

    /**
     * Constructor :
     * instantiate an object to perform the SQL queries
     *
     * @param context Context of the current activity
     */
    public BaseDao(Context context) {
        this.helper = new DatabaseHelper(context, null, 2);
        this.database = openDatabase();
        helper.createTables(this.database);
        this.database.close();
    }

    public SQLiteDatabase openDatabase() {
        return this.helper.getWritableDatabase();
    }

    /**
     * Method : ensureOpen check if the database object is open and open it if necessary
     */
    public void ensureOpen() {
        if(!this.database.isOpen()) {
            this.database = openDatabase();
        }
    }

    public DatabaseHelper getHelper() {
        return helper;
    }
}
