/*
 * Reads and writes rows of the labels table, each of which ties a label text and a slot position
 * to a pairing key uid held in pid. Every operation calls ensureOpen on the database inherited
 * from BaseDao. Apart from the two column-adding methods, each one closes the database in a
 * finally block, so the connection is closed after each call. Most failures are caught, logged and
 * sent to Crashlytics, and the method then returns a default instead of throwing: false, -1, 0,
 * null or an empty list. Rows are mapped to Label objects by column index, which assumes
 * addEncryptionColumn ran before addTypeColumn.
 */
package com.lorrobex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lorrobex.label.Label;

import java.util.ArrayList;

public class LabelDao extends BaseDao {

    /**
     * Constructor :
     * instantiate an object to perform the SQL queries
     *
     * @param context Context of the current activity
     */
    public LabelDao(Context context){
        super(context);
        // The database is opened at construction. Later calls depend on ensureOpen, because each
        // method closes the database when it is done.
        this.database = openDatabase();
    }

    /**
     * Method : insertLabel
     *
     * Insert a a Label into the labels table
     */
    public void insertLabel(Label label) {
        try {
            this.ensureOpen();
            // The null lets SQLite assign the id. The five placeholders fill label, pos, pid,
            // encryption and type in table order, so the encryption and type columns must already
            // exist.
            SQLiteStatement compiled = database.compileStatement("INSERT INTO labels VALUES (null, ?, ?, ?, ?, ?)");
            compiled.clearBindings();
            compiled.bindString(1, label.getLabel());
            compiled.bindLong(2, label.getPosition());
            compiled.bindString(3, label.getUid());
            compiled.bindString(4, label.getEncryptionType());
            compiled.bindString(5, label.getLabelType());

            compiled.executeInsert();
            compiled.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
        finally {
            this.database.close();
        }
    }

    /**
     * Method : deleteLabelsByPid
     *
     * Delete the rows of the labels table with the given pid
     *
     * @param pid (this -> uid)
     */
    public void deleteLabelsByPid(String pid) {
        try {
            this.ensureOpen();
            // Deletes every row with this pid at once. When no row matches, nothing is deleted and
            // no error is raised.
            database.delete("labels", "pid = ?", new String[] {pid});
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
        finally {
            this.database.close();
        }
    }

    public void updateEncryption(String pid,int position, String encryption) {
        try {
            this.ensureOpen();
            ContentValues cv = new ContentValues();
            cv.put("encryption", encryption);
            // Only the row at this position for this key is changed. When no row matches, nothing
            // happens and the caller is not told.
            database.update("labels", cv, "pos=? AND pid=?", new String[] {Integer.toString(position), pid});
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
        finally {
            this.database.close();
        }
    }

    public void updateLabel(String pid,int position, String oldLabelValue, String newLabelValue) {
        try {
            this.ensureOpen();
            ContentValues cv = new ContentValues();
            cv.put("label", newLabelValue);
            // The old label text is part of the match, so the rename is skipped when the slot now
            // holds a different label.
            database.update("labels", cv, "pos=? AND label=? AND pid=?", new String[] {Integer.toString(position), oldLabelValue, pid});
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
        finally {
            this.database.close();
        }
    }

    public boolean hasLabel(String pid, String label) {
        boolean result = false;
        // A null pid or label returns false without opening or closing the database.
        if(pid != null && label != null) {
            try {
                this.ensureOpen();
                Cursor cursor = database.rawQuery("SELECT * FROM labels WHERE pid=? AND label=?", new String[]{pid, label});
                if (cursor.getCount() > 0) {
                    result = true;
                }
                cursor.close();
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Exception", e);
                Crashlytics.logException(e);
            } finally {
                this.database.close();
            }
        }
        return result;
    }

    public ArrayList<Label> getLabelsByType(String type){
        ArrayList<Label> listLabels = null;
        Cursor cursor = null;
        try {
            this.ensureOpen();

            // Filters on the type column added by addTypeColumn and sorts the rows by slot
            // position.
            cursor = database.rawQuery("SELECT * FROM labels WHERE type=? ORDER BY pos ASC;", new String[]{type});

            // When no rows match, listLabels stays null rather than empty, so callers must check
            // for null. getLabelsByPid returns an empty list in that case.
            if (cursor.getCount() > 0) {
                listLabels = new ArrayList<Label>(cursor.getCount());
                while (cursor.moveToNext()) {
                    // Indexes 4 and 5 hold encryption and type only because addEncryptionColumn
                    // ran before addTypeColumn, since ALTER TABLE appends each new column at the
                    // end.
                    listLabels.add(
                            new Label(cursor.getString(3), 	//pid
                                    cursor.getInt(2),		//pos
                                    cursor.getString(1),	//label
                                    cursor.getString(4),	//encryption type
                                    cursor.getString(5))	//labelType
                    );
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
        finally {
            // Closes the cursor a second time in case an exception skipped the close inside the
            // try.
            if (cursor != null) cursor.close();
            this.database.close();
        }
        return listLabels;
    }

    public void deleteLabel(String pid, String label) {
        try {
            this.ensureOpen();
            // Removes every row of this key that carries this exact label text, whatever its
            // position.
            database.delete("labels", "pid=? AND label=?", new String[]{pid, label});
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
        finally {
            this.database.close();
        }
    }

    public int getLabelPosition(String pid, String label) {
        int position = -1;
        try {
            this.ensureOpen();
            Cursor cursor = database.rawQuery("SELECT label, pos FROM labels WHERE label = ? AND pid = ?;", new String[]{ label, pid });

            // When several rows share the label, the pos of the first row returned is used. No
            // row, or a failed query, leaves the result at -1.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                position = cursor.getInt(1); // position column
            } else {
                position = -1;
            }

            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
        finally {
            this.database.close();
        }
        return position;
    }

    public ArrayList<Label> getLabelsByPid(String pid){
        ArrayList<Label> listLabels = new ArrayList<Label>();
        Cursor cursor = null;
        try {
            this.ensureOpen();
            // Sorts by label text ignoring case, unlike the pos ordering used by getLabelsByType
            // and getAllLabels.
            cursor = database.rawQuery("SELECT * FROM labels WHERE pid = ? ORDER BY label COLLATE NOCASE;", new String[]{ pid });
            if (cursor.getCount() > 0) {
                listLabels = new ArrayList<Label>(cursor.getCount());
                while (cursor.moveToNext()) {
                    listLabels.add(
                            new Label(cursor.getString(3), 	//pid
                                    cursor.getInt(2),		//pos
                                    cursor.getString(1),	//label
                                    cursor.getString(4),    //EncryptionType
                                    cursor.getString(5))	//labelType
                    );
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
        finally {
            if (cursor != null) cursor.close();
            this.database.close();
        }
        return listLabels;
    }


    public long countLabels(String pid) {
        long count = 0;
        try {
            this.ensureOpen();
            SQLiteStatement s = database.compileStatement("SELECT count(*) FROM labels WHERE pid = ?;");
            // String.valueOf turns a null pid into the text "null", which bindString accepts. The
            // count then matches that literal text instead of failing.
            s.bindString(1, String.valueOf(pid));
            count = s.simpleQueryForLong();
            s.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
        finally {
            this.database.close();
        }
        return count;
    }

    /**
     * Returns the lowest position, counting up from 0, that no label of this key uses. For
     * example, labels at 0, 1 and 3 give 2.
     */
    public int getFreePosition(String pid) {
        int position = -1;
        try {
            this.ensureOpen();
            // getLabelsByPid runs its own ensureOpen and close, so the database is already closed
            // when the loop runs. The loop works only on the returned list.
            ArrayList<Label> labelsList = getLabelsByPid(pid);
            // Only positions below the label count n are checked. n labels fill at most n slots,
            // so any gap must lie between 0 and n-1.
            int foundPosition = -1;

            //for all the positions between 0 and countlabels(pid) :
            for (position = 0; position < labelsList.size() && foundPosition == -1; position++) {

                //check all labels if position is taken :
                boolean taken = false;
                for(int idx=0; idx < labelsList.size() && !taken; idx++) {
                    if(labelsList.get(idx).getPosition() == position) {
                        taken = true;
                    }
                }

                if(taken == false) {
                    foundPosition = position;
                }
            }

            // When no gap is found, the loop has stopped with position equal to the list size. For
            // example, labels at 0, 1 and 2 give 3, and an empty list gives 0.
            if(foundPosition == -1) {
                foundPosition = position;
            }

            position = foundPosition;

        }
        catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
        finally {
            this.database.close();
        }
        return position;
    }

    public ArrayList<Label> getAllLabels(){
        ArrayList<Label> listLabels = null;
        Cursor cursor = null;
        try {
            this.ensureOpen();
            // Returns every label of every key ordered by pos. The result is null when the table
            // is empty or the query fails.
            cursor = database.rawQuery("SELECT * FROM labels ORDER BY pos ASC;", new String[] {});
            if (cursor.getCount() > 0) {
                listLabels = new ArrayList<Label>(cursor.getCount());
                while (cursor.moveToNext()) {
                    listLabels.add(
                            new Label(cursor.getString(3), 	//pid
                                    cursor.getInt(2),		//pos
                                    cursor.getString(1),	//label
                                    cursor.getString(4),    //EncryptionType
                                    cursor.getString(5))	//labelType
                    );
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        }
        finally {
            if (cursor != null) cursor.close();
            this.database.close();
        }
        return listLabels;
    }

    /**
     * Appends the encryption column and marks every existing row UNKNOWN. ensureOpen sits outside
     * the try, so a failure there reaches the caller. Errors inside are only logged and are not
     * sent to Crashlytics.
     */
    public void addEncryptionColumn() {
        this.ensureOpen();

        try {
            // Fails when the column already exists. The exception is logged and the UPDATE still
            // runs.
            database.execSQL("ALTER TABLE labels ADD COLUMN encryption TEXT");
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
        }

        try{
            // Sets every row, not just the new ones, so calling this again resets all encryption
            // values to UNKNOWN.
            database.execSQL("UPDATE labels SET encryption = '" + Label.EncryptionType.UNKNOWN.name() + "'");
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
        }
        database.close();

    }

    public boolean hasUnknownEncryption(String pid) {
        boolean result = false;
        try {
            this.ensureOpen();
            // True when any label of this key still has the UNKNOWN encryption written by
            // addEncryptionColumn.
            Cursor cursor = database.rawQuery("SELECT * FROM labels WHERE encryption=? AND pid=?", new String[]{Label.EncryptionType.UNKNOWN.name(), pid});
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        } finally {
            this.database.close();
        }
        return result;
    }

    /**
     * Must run after addEncryptionColumn so that type lands at index 5. Like that method, a
     * repeated call resets the type of every row to UNKNOWN.
     */
    public void addTypeColumn() {
        this.ensureOpen();

        try {
            database.execSQL("ALTER TABLE labels ADD COLUMN type TEXT");
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
        }

        try{
            database.execSQL("UPDATE labels SET type = '" + Label.LabelType.UNKNOWN.name() + "'");
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
        }
        database.close();

    }

    public boolean hasUnknownType(String pid) {
        boolean result = false;
        try {
            this.ensureOpen();
            // True when any label of this key still carries the UNKNOWN type set by addTypeColumn.
            Cursor cursor = database.rawQuery("SELECT * FROM labels WHERE type=? AND pid=?", new String[]{Label.LabelType.UNKNOWN.name(), pid});
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "Exception", e);
            Crashlytics.logException(e);
        } finally {
            this.database.close();
        }
        return result;
    }
}
