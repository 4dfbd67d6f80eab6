/*
 * Opens the application's SQLite file through SQLiteOpenHelper and defines five tables: pairing
 * keys stored by uid, labels linked to a key through pid, contacts, message history and
 * certificates. The platform calls onCreate on the first open and onUpgrade when the constructor's
 * version is higher than the stored one. Both run CREATE TABLE IF NOT EXISTS, so tables that
 * already exist are left as they are.
 */
package com.lorrobex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private String databaseName = "FullTokenDB";

    /**
     * The file name is always FullTokenDB. Raising version makes the platform call onUpgrade on
     * the next open.
     */
    public DatabaseHelper(Context context, SQLiteDatabase.CursorFactory factory, int version ) {
        super(context, "FullTokenDB", factory, version);
    }

    /**
     * Runs the same five statements as onCreate. IF NOT EXISTS leaves present tables and their
     * rows unchanged, so only dropped or missing tables are recreated.
     */
    public void createTables(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS pkeys ( id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT NOT NULL, pkey BLOB, isSplit INTEGER, nb INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS labels ( id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, pos INTEGER, pid TEXT, FOREIGN KEY (pid) REFERENCES pkeys(uid));");
        db.execSQL("CREATE TABLE IF NOT EXISTS contact ( uid_sender TEXT NOT NULL, uid_receiver TEXT NOT NULL, random1 INTEGER, label TEXT NOT NULL, complete INTEGER, pos INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS history ( id INTEGER PRIMARY KEY AUTOINCREMENT, uid_sender TEXT NOT NULL, uid_receiver TEXT NOT NULL, date TEXT, timer INTEGER, msg BLOB, direction INTEGER); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS certificates ( id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, uid TEXT, key TEXT );");
    }

    public void dropLabelsTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS labels");
    }

    public void dropPkeysTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS pkeys");
    }

    public void dropContactTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS contact");
    }

    /**
     * No statement in this class creates the synchronisation table. IF EXISTS makes this drop do
     * nothing when the table is absent.
     */
    public void dropSynchronisationTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS synchronisation");
    }

    public void dropHistoryTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS history");
    }

    public void dropCertificatesTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS certificates");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE IF NOT EXISTS pkeys ( id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT NOT NULL, pkey BLOB, isSplit INTEGER, nb INTEGER);");
        // labels starts with four columns here. LabelDao.addEncryptionColumn and addTypeColumn
        // append encryption and type, which LabelDao then reads at cursor indexes 4 and 5.
        db.execSQL("CREATE TABLE IF NOT EXISTS labels ( id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, pos INTEGER, pid TEXT, FOREIGN KEY (pid) REFERENCES pkeys(uid));");
        db.execSQL("CREATE TABLE IF NOT EXISTS contact ( uid_sender TEXT NOT NULL, uid_receiver TEXT NOT NULL, random1 INTEGER, label TEXT NOT NULL, complete INTEGER, pos INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS history ( id INTEGER PRIMARY KEY AUTOINCREMENT, uid_sender TEXT NOT NULL, uid_receiver TEXT NOT NULL, date TEXT, timer INTEGER, msg BLOB, direction INTEGER); ");
        db.execSQL("CREATE TABLE IF NOT EXISTS certificates ( id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, uid TEXT, key TEXT );");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // the stored keys, labels, contacts, history and certificates are kept; the update tasks add new columns
        dropSynchronisationTable(db);
        // Recreates only those of the five tables that are missing. oldVersion and newVersion are
        // never consulted, so every upgrade takes this same path.
        onCreate(db);
    }
}
