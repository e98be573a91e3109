/*
 * Keeps push messages and their categories in a local SQLite database with three tables: category,
 * message, and category_message, which links the two and records the position of each category in
 * a message's list. One instance is created lazily through a holder class, using the context from
 * Manager. The query and update methods are synchronized on that instance. Each opens the
 * database, runs its statements (writes inside a transaction), and closes it in a finally block.
 * Methods that mark messages read, delete expired ones or clear the new flag on categories tell
 * the registered DataChangeListener when they change rows.
 */
package com.ralnotor.reader.messaging;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ralnotor.reader.ui.components.Manager;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * SQLiteOpenHelper subclass that owns the schema and every read and write of the push message
 * tables; callers reach it only through getInstance.
 */
public class PushMessagingSQLiteHelper extends SQLiteOpenHelper
{
    /**
     * Passed to the SQLiteOpenHelper constructor; the framework compares it with the version
     * stored in the file and calls onCreate for a new file or onUpgrade for a lower stored
     * version.
     */
    private static final int DATABASE_VERSION = 1;

    // Database name
    private static final String DATABASE_NAME = "PushMessages";

    /**
     * The holder class is initialised by the JVM on its first use, so the helper is built only on
     * the first call and only once, even when several threads make that first call together.
     */
    public static PushMessagingSQLiteHelper getInstance()
    {
        return PushMessagingSQLiteHelperHolder.instance;
    }

    /**
     * Requires Manager to hold a context before the first getInstance call; the database file
     * itself is opened only later, by getReadableDatabase or getWritableDatabase.
     */
    private PushMessagingSQLiteHelper()
    {
        super(Manager.getInstance().getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database. sqlite.SQLiteDatabase)
     */
    public void onCreate(SQLiteDatabase db)
    {
        // The subscribed and new columns hold 0 or 1, and order_id sets the display order used by
        // getAllCategories.
        String sqlQuery = "CREATE table category (id TEXT NOT NULL, "
                + " label TEXT NOT NULL, subscribed INTEGER NOT NULL, order_id INTEGER NOT NULL, new INTEGER NOT NULL, PRIMARY KEY (id) );";
        db.execSQL(sqlQuery);
        // The columns are declared in the same order that bindAndInsertMessage binds positions 1
        // to 8, and SELECT * readers take the id from column 0. Time values are stored as
        // integers, and prestitial and read are 0 or 1 flags.
        sqlQuery = "CREATE table message ( id TEXT NOT NULL, title TEXT NOT NULL, "
                + "body TEXT NOT NULL, published_at INTEGER  NOT NULL, modified_at INTEGER  NOT NULL,"
                + " expires_at INTEGER  NOT NULL, prestitial INTEGER  NOT NULL, read INTEGER  NOT NULL, PRIMARY KEY (id) );";
        db.execSQL(sqlQuery);
        // The composite primary key allows one link per category and message pair, and order_id
        // keeps the category's position within the message's category list.
        sqlQuery = "CREATE table category_message ( category_id TEXT NOT NULL, "
                + "message_id TEXT NOT NULL, order_id INTEGER NOT NULL, PRIMARY KEY (category_id, "
                + "message_id), FOREIGN KEY (category_id) REFERENCES category (id) ON DELETE CASCADE, "
                + "FOREIGN KEY (message_id) REFERENCES message (id) ON DELETE CASCADE );";
        db.execSQL(sqlQuery);
    }

    /*
     * (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database .sqlite.SQLiteDatabase, int, int)
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
    
    /**
     * Removes the stored message rows whose ids are in the array, in one transaction; a null or
     * empty array returns before any database is opened.
     */
    synchronized void deletePushMessages(final String[] pushMessages)
    {
        if (pushMessages == null || pushMessages.length == 0)
            return ;
        
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            db.beginTransaction();
            db.delete("message", " id IN " + this.getInclause(pushMessages), null);
            db.setTransactionSuccessful();
        } 
        finally
        {
            if (db != null)
            {
                // Ending a transaction that was never marked successful rolls it back, so a failed
                // delete leaves the table as it was; close runs either way.
                try { db.endTransaction(); } catch(Exception e) {}
                try { db.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * Builds a parenthesised, comma-separated list for an SQL IN clause. Each id is quoted by
     * sqlEscapeString, which doubles embedded single quotes, so ids a and b'c give ('a','b''c'). A
     * comma is added only once the builder holds more than the opening bracket, which means after
     * the first item. Every caller in this class first returns on an empty input, so the empty
     * list () never reaches a query.
     */
    private String getInclause(String[] ids)
    {
        StringBuilder sb = new StringBuilder("(");
        for (String id : ids)
        {
            if(sb.length() > 1)
                sb.append(',');
            sb.append(DatabaseUtils.sqlEscapeString(id));
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Same IN-list format as the String[] version, taking the id field of each category.
     */
    private String getInclause(PushCategory[] pushCategories)
    {
        StringBuilder sb = new StringBuilder("(");
        for (PushCategory pushCategory : pushCategories)
        {
            if(sb.length() > 1)
                sb.append(',');
            sb.append(DatabaseUtils.sqlEscapeString(pushCategory.id));
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Same IN-list format, used by subscribeCategories; the set yields ids in sorted order.
     */
    private String getInclause(TreeSet<String> ids)
    {
        StringBuilder sb = new StringBuilder("(");
        for (String id : ids)
        {
            if(sb.length() > 1)
                sb.append(',');
            sb.append(DatabaseUtils.sqlEscapeString(id));
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Same IN-list format, taking the id field of each message in the array.
     */
    private String getInclause(PushMessage[] pushMessages)
    {
        StringBuilder sb = new StringBuilder("(");
        for (PushMessage pushMessage : pushMessages)
        {
            if(sb.length() > 1)
                sb.append(',');
            sb.append(DatabaseUtils.sqlEscapeString(pushMessage.id));
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Same IN-list format for the list that checkAll receives.
     */
    private String getInclause(ArrayList<PushMessage> pushMessages)
    {
        StringBuilder sb = new StringBuilder("(");
        for (PushMessage pushMessage : pushMessages)
        {
            if(sb.length() > 1)
                sb.append(',');
            sb.append(DatabaseUtils.sqlEscapeString(pushMessage.id));
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Clears existing rows for the incoming ids so that the plain INSERT statements that follow do
     * not break the primary keys of message or category_message. Links are removed here as well as
     * messages, so a message's category list is fully replaced on every re-add.
     */
    private void deleteMessages(PushMessage[] pushMessages, SQLiteDatabase db)
    {
        db.delete("message", " id IN " + this.getInclause(pushMessages), null);
        db.delete("category_message", " message_id IN " + this.getInclause(pushMessages), null);
    }

    /**
     * Returns how many incoming messages are not yet stored, and sets read to true on each
     * incoming object whose stored row has read=1. This way, re-inserting the object keeps the
     * read state. Example: five messages come in, three already exist and one of those is read;
     * count(id) gives 3, the method returns 2, and one object is marked read.
     */
    private int updateReadFlag(PushMessage[] pushMessages, SQLiteDatabase db)
    {
        int messageLeft = pushMessages.length;
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(id) FROM message WHERE id IN " + this.getInclause(pushMessages), null);
            // A count query always yields exactly one row, so column 0 is present after a single
            // moveToNext.
            cursor.moveToNext();
            messageLeft = messageLeft - cursor.getInt(0);
            cursor.close();
            // Only ids already marked read are returned; each is matched to its incoming object by
            // a linear search.
            cursor = db.rawQuery("SELECT id FROM message WHERE read=1 AND id IN" + this.getInclause(pushMessages), null);
            while (cursor.moveToNext())
            {
                String id = cursor.getString(0);
                for(PushMessage pushMessage : pushMessages)
                if(pushMessage.id.equals(id))
                {
                    pushMessage.read = true;
                    break;
                }
            }
        }
        finally
        {
            try { cursor.close(); } catch(Exception e) {}
        }
        return messageLeft;
    }

    /**
     * Stores incoming messages, replacing any with the same id, and returns the number that were
     * new. updateReadFlag must run before deleteMessages, because the delete removes the stored
     * read flags it copies. The delete and all inserts share one transaction, so an exception
     * rolls back the whole batch. Unlike the read and clean-up methods, it does not notify the
     * listener.
     */
    synchronized int addPushMessages(PushMessage[] pushMessages)
    {
        int result = 0;

        if (pushMessages == null || pushMessages.length == 0)
            return result;

        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            result = this.updateReadFlag(pushMessages, db);
            // The statements are compiled on the same database object that the transaction uses
            // and stored in fields read by bindAndInsertMessage. The method lock keeps another
            // caller from replacing them while they are in use.
            this.messageInsert = db.compileStatement("INSERT INTO message values (?,?,?,?,?,?,?,?)");
            this.messageCategoryInsert = db.compileStatement("INSERT INTO category_message values (?,?,?)");
            db.beginTransaction();
            this.deleteMessages(pushMessages, db);
            for(PushMessage pushMessage : pushMessages)
                this.bindAndInsertMessage(pushMessage);
            db.setTransactionSuccessful();
        } 
        finally
        {
            if (db != null)
            {
                try { db.endTransaction(); } catch(Exception e) {}
                try { db.close(); } catch (Exception e) { }
            }
        }

        return result;
    }

    /**
     * Compiled insert statements, rebuilt on each add call. They are meant for use only during
     * that call, while the database that compiled them is open.
     */
    private SQLiteStatement messageInsert;
    private SQLiteStatement messageCategoryInsert;
    private SQLiteStatement categoryInsert;

    /**
     * Inserts one message row and one category_message row per category. Every parameter position
     * is rebound before each execute, so no value carries over from the previous row.
     */
    private void bindAndInsertMessage(PushMessage pushMessage)
    {
        this.messageInsert.bindString(1, pushMessage.id);
        this.messageInsert.bindString(2, pushMessage.title);
        this.messageInsert.bindString(3, pushMessage.body);
        this.messageInsert.bindLong(4, pushMessage.publishAt);
        this.messageInsert.bindLong(5, pushMessage.modifiedAt);
        this.messageInsert.bindLong(6, pushMessage.expireAt);
        // Booleans are stored as 1 or 0, matching the read=0 and prestitial=1 tests in the
        // queries.
        this.messageInsert.bindLong(7, pushMessage.prestitial ? 1 : 0);
        this.messageInsert.bindLong(8, pushMessage.read ? 1 : 0);
        this.messageInsert.executeInsert();

        ArrayList<String> categories = pushMessage.categories;
        if (categories == null || categories.isEmpty())
            return;
        
        // The position in the list becomes order_id, so categories [x, y] give (x, id, 0) and (y,
        // id, 1); getAllMessages sorts the joined rows by this value.
        int order = 0;
        for(String categoryId : categories)
        {
            this.messageCategoryInsert.bindString(1, categoryId);
            this.messageCategoryInsert.bindString(2, pushMessage.id);
            this.messageCategoryInsert.bindLong(3, order);
            this.messageCategoryInsert.executeInsert();
            order++;
        }
    }

    /**
     * Deletes the given categories and their message links in one transaction; the messages
     * themselves are kept. A null or empty array returns at once.
     */
    synchronized void deletePushCategories(String[] pushCategories)
    {
        if (pushCategories == null || pushCategories.length == 0)
            return ;

        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            db.beginTransaction();
            String inClause = this.getInclause(pushCategories);
            db.delete("category", " id IN " + inClause, null);
            db.delete("category_message", " category_id IN " + inClause, null);
            db.setTransactionSuccessful();
        } 
        finally
        {
            if (db != null)
            {
                try {db.endTransaction();} catch(Exception e) {}
                try {db.close();} catch(Exception e) {}
            }
        }

    }

    /**
     * Inserts or updates categories. An id already in the table gets only its label and order_id
     * changed, so its subscribed and new flags survive. An unknown id is inserted unsubscribed and
     * flagged new. The lookup of existing ids runs before the transaction starts, and the writes
     * then happen together.
     */
    synchronized void addPushCategories(PushCategory[] pushCategories)
    {
        if (pushCategories == null || pushCategories.length == 0)
            return ;

        SQLiteDatabase db = null;

        try
        {
            db = this.getWritableDatabase();

            // Columns in table order: id, label, subscribed, order_id, new.
            this.categoryInsert = db.compileStatement("INSERT INTO category values (?,?,?,?,?)");
            TreeSet<String> categoriesToUpdate = this.getCategoriesToUpdate(pushCategories, db);

            db.beginTransaction();
            for (PushCategory pushCategory : pushCategories)
                if (categoriesToUpdate.contains(pushCategory.id))
                {
                    ContentValues cv = new ContentValues(); 
                    cv.put("label", pushCategory.label); 
                    cv.put("order_id", pushCategory.orderId); 
                    db.update("category", cv, "id" + "=?", new String[] {pushCategory.id}); 
                }
                else
                {
                    this.categoryInsert.bindString(1, pushCategory.id);
                    this.categoryInsert.bindString(2, pushCategory.label);
                    // A category added here starts unsubscribed until subscribeCategories lists
                    // it.
                    this.categoryInsert.bindLong(3, 0);
                    this.categoryInsert.bindLong(4, pushCategory.orderId);
                    // new=1 makes the category count in getNewCategoriesCount until clearNewFlag
                    // resets it.
                    this.categoryInsert.bindLong(5, 1);
                    this.categoryInsert.executeInsert();
                }
            db.setTransactionSuccessful();
        } 
        finally
        {
            if (db != null)
            {
                try { db.endTransaction(); } catch(Exception e){}
                try { db.close(); } catch(Exception e){}
            }
        }

    }

    /**
     * Returns those incoming ids that already have a category row; the set gives addPushCategories
     * a quick membership test per category.
     */
    private TreeSet<String> getCategoriesToUpdate(PushCategory[] pushCategories, SQLiteDatabase db)
    {
        TreeSet<String> result = new TreeSet<String>();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT id FROM category WHERE id IN" + this.getInclause(pushCategories), null);
            while (cursor.moveToNext())
            {
                result.add(cursor.getString(0));
            }
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch(Exception e) {}
            }
        }
        return result;
    }

    /**
     * Returns every stored message, newest first. The LEFT JOIN gives one row per message and
     * category pair, or a single row with a null category for a message without links. The ORDER
     * BY keeps all rows of one message next to each other, so the loop builds a PushMessage only
     * when the id differs from the previous row. Example: a message linked to x and y yields two
     * rows, and only the first creates an object.
     */
    public synchronized ArrayList<PushMessage> getAllMessages()
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        ArrayList<PushMessage> pushMessages = new ArrayList<PushMessage>();
        try
        {
            db = this.getReadableDatabase();
            // m.id DESC breaks ties between messages published at the same time; without it their
            // rows could interleave and the change-of-id check would create duplicates.
            cursor = db.rawQuery("SELECT m.*, cm.category_id FROM message AS m LEFT JOIN category_message AS cm ON cm.message_id = m.id ORDER BY m.published_at DESC, m.id DESC, cm.order_id", null);
            String id = "";
            while (cursor.moveToNext())
            {
                String newId = cursor.getString(0);
                if(!newId.equals(id))
                {
                    id = newId;
                    PushMessage pushMessage = new PushMessage(cursor);
                    pushMessages.add(pushMessage);
                }
            }

        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch(Exception e) {}
            }
            if (db != null)
            {
                try { db.close(); } catch(Exception e) {}
            }

        }
        return pushMessages;
    }

    /**
     * Returns the messages linked to one category, newest first. The inner join and the primary
     * key on category_message give at most one row per message, and the id check skips consecutive
     * repeats.
     */
    synchronized ArrayList<PushMessage> getCategoryMessages(String category)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        ArrayList<PushMessage> pushMessages = new ArrayList<PushMessage>();
        try
        {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT m.*, cm.category_id FROM message AS m INNER JOIN category_message AS cm ON cm.message_id = m.id WHERE cm.category_id = ? ORDER BY m.published_at DESC", new String[] {category});
            String id = "";
            while (cursor.moveToNext())
            {
                String newId = cursor.getString(0);
                if(!newId.equals(id))
                {
                    id = newId;
                    PushMessage pushMessage = new PushMessage(cursor);
                    pushMessages.add(pushMessage);
                }
            }

        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch(Exception e) {}
            }
            if (db != null)
            {
                try { db.close(); } catch(Exception e) {}
            }

        }
        return pushMessages;
    }

    /**
     * Works in two passes. The first loads every category in order_id, then id order. The second
     * counts unread messages per category through the join and copies each count onto the matching
     * object. A category with no unread messages does not appear in the second result and is left
     * as its constructor built it.
     */
    public synchronized ArrayList<PushCategory> getAllCategories()
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<PushCategory> pushCategories = new ArrayList<PushCategory>();
        try
        {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT c.id, c.label, c.subscribed, c.new FROM category AS c ORDER BY c.order_id, c.id", null);
            while (cursor.moveToNext())
            {
                PushCategory pushCategory = new PushCategory(cursor);
                pushCategories.add(pushCategory);
            }
            cursor.close();
            // The join runs through message so that only links whose message row exists and has
            // read=0 are counted.
            cursor = db.rawQuery("SELECT c.id, COUNT(message_id)  FROM category AS c, category_message AS cm, message AS m  WHERE c.id = cm.category_id AND cm.message_id = m.id AND m.read = 0 GROUP BY c.id ORDER BY c.order_id, c.id", null);
            while (cursor.moveToNext())
            {
                String id = cursor.getString(0);
                int unread = cursor.getInt(1);
                for(PushCategory pushCategory : pushCategories)
                if(pushCategory.id.equals(id))
                {
                    pushCategory.unread = unread;
                    break;
                }
            }

        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch(Exception e) {}
            }
            if (db != null)
            {
                try { db.close(); } catch(Exception e) {}
            }

        }
        return pushCategories;
    }

    /**
     * Returns the id of the earliest published message still flagged prestitial, taken from column
     * 0 of the message table, or null when none is flagged.
     */
    public synchronized String getPrestitialMessageId()
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String result = null;
        try
        {
            db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM message WHERE prestitial=1 ORDER BY published_at LIMIT 1", null);
            if (cursor.moveToNext())
                result = cursor.getString(0);
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch(Exception e) {}
            }
            if (db != null)
            {
                try { db.close(); } catch(Exception e) {}
            }

        }
        return result;
    }

    /**
     * Loads one message, marks it read and notifies the listener. The returned object is built
     * from the row as it was before the update. When no row has the id, nothing is written and
     * null is returned.
     */
    synchronized PushMessage readMessage(String messageId)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        PushMessage result = null;
        try
        {
            db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM message WHERE id = ?", new String[] { messageId });
            if (cursor.moveToNext())
            {
                result = new PushMessage(cursor);

                ContentValues cv = new ContentValues(); 
                // Android binds the Boolean true as 1, matching the read=0 and read=1 tests in the
                // other queries.
                cv.put("read", true); 
                db.beginTransaction();
                db.update("message", cv, "id = ?", new String[]{result.id});
                db.setTransactionSuccessful();
                db.endTransaction();
                this.notifyDataChanged();
            }
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch(Exception e) {}
            }
            if (db != null)
            {
                try { db.close(); } catch(Exception e) {}
            }
        }
        return result;
    }

    /**
     * Works like readMessage, but also clears the prestitial flag, so the next call to
     * getPrestitialMessageId moves on to another message.
     */
    synchronized PushMessage readPrestitialMessage(String messageId)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        PushMessage result = null;
        try
        {
            db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM message WHERE id = ?", new String[] { messageId });
            if (cursor.moveToNext())
            {
                result = new PushMessage(cursor);

                ContentValues cv = new ContentValues(); 
                cv.put("read", true); 
                cv.put("prestitial", false);
                db.beginTransaction();
                db.update("message", cv, "id = ?", new String[]{result.id});
                db.setTransactionSuccessful();
                db.endTransaction();
                this.notifyDataChanged();
            }
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch(Exception e) {}
            }
            if (db != null)
            {
                try { db.close(); } catch(Exception e) {}
            }
        }
        return result;
    }

    /**
     * Marks the listed messages read and returns the count from update. SQLite counts every
     * matched row, including ones that were already read, so a positive result does not mean any
     * flag changed. The listener is called only when at least one row matched.
     */
    synchronized int checkAll(ArrayList<PushMessage> pushMessages)
    {
        if (pushMessages == null || pushMessages.isEmpty())
            return 0;

        SQLiteDatabase db = null;
        int result = 0;
        try
        {
            db = this.getWritableDatabase();

            ContentValues cv = new ContentValues(); 
            cv.put("read", true); 
            db.beginTransaction();
            result = db.update("message", cv, "id IN " + this.getInclause(pushMessages), null);
            db.setTransactionSuccessful();
            db.endTransaction();
            if(result > 0)
                this.notifyDataChanged();
        }
        finally
        {
            try { db.close(); } catch(Exception e) {}
        }
        return result;
    }

    /**
     * Counts unread messages across all categories; a database that cannot be opened yields 0, and
     * the finally block still runs.
     */
    public synchronized int getUnreadMessageCount()
    {
        int result = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = this.getReadableDatabase();
            if (db == null || !db.isOpen())
                return 0;
            cursor = db.rawQuery("SELECT count(id) FROM message WHERE read=0", null);
            if (cursor.moveToNext())
                result = cursor.getInt(0);
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch(Exception e) {}
            }
            if (db != null)
            {
                try { db.close(); } catch(Exception e) {}
            }
        }
        return result;
    }

    /**
     * Callback for changes to read state, expiry and category flags. It is called on the thread
     * that made the change, while that thread holds this helper's lock.
     */
    public interface DataChangeListener
    {
        public abstract void dataChanged();
    }

    /**
     * Only one listener is kept; setDataChangeListener replaces it, and null stops notifications.
     */
    private DataChangeListener listener;

    private void notifyDataChanged()
    {
        if(this.listener != null)
            this.listener.dataChanged();
    }

    public synchronized void setDataChangeListener(DataChangeListener listener)
    {
        this.listener = listener;
    }

    /**
     * Deletes messages whose expires_at is below the given value. expires_at has INTEGER affinity,
     * so SQLite turns a numeric string argument into a number before comparing. The listener is
     * called only when rows were removed.
     */
    synchronized void cleanUp(String utcDate)
    {
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            db.beginTransaction();
            int result = db.delete("message", "expires_at < ?", new String[] {utcDate});
            db.setTransactionSuccessful();
            db.endTransaction();
            if(result > 0)
                this.notifyDataChanged();
        }
        finally
        {
            if (db != null)
                try { db.close(); } catch(Exception e) {}
        }
    }

    /**
     * Sets subscribed to 1 for the listed categories and to 0 for every other one, so the set
     * describes the full subscription state. A null or empty set unsubscribes all. Both updates
     * share one transaction, and no listener is notified.
     */
    synchronized void subscribeCategories(TreeSet<String> categories)
    {
        SQLiteDatabase db = null;
        try
        {
            db = this.getWritableDatabase();
            db.beginTransaction();
            if(categories != null && !categories.isEmpty())
            {
                String inClause = this.getInclause(categories);
                ContentValues cv = new ContentValues(); 
                cv.put("subscribed", true); 
                db.update("category", cv, "id" + " IN " + inClause, null);
                cv = new ContentValues(); 
                cv.put("subscribed", false); 
                db.update("category", cv, "id" + " NOT IN " + inClause, null);
            }
            else
            {
                ContentValues cv = new ContentValues(); 
                cv.put("subscribed", false); 
                db.update("category", cv, null, null);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        finally
        {
            if (db != null)
                try { db.close(); } catch(Exception e) {}
        }
    }

    /**
     * Counts categories still flagged new since addPushCategories inserted them.
     */
    public synchronized int getNewCategoriesCount()
    {
        int result = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try
        {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT count(id) FROM category WHERE new=1", null);
            if (cursor.moveToNext())
                result = cursor.getInt(0);
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch(Exception e) {}
            }
            if (db != null)
            {
                try { db.close(); } catch(Exception e) {}
            }
        }
        return result;
    }

    /**
     * Resets every new flag to 0 and returns the number of rows that were set; the listener is
     * called only when that number is positive.
     */
    synchronized int clearNewFlag()
    {
        SQLiteDatabase db = null;
        int result = 0;
        try
        {
            db = this.getWritableDatabase();

            ContentValues cv = new ContentValues(); 
            cv.put("new", false); 
            db.beginTransaction();
            result = db.update("category", cv, "new = 1", null);
            db.setTransactionSuccessful();
            db.endTransaction();
            if(result > 0)
                this.notifyDataChanged();
        }
        finally
        {
            try { db.close(); } catch(Exception e) {}
        }
        return result;
    }

    /**
     * Opens a writable connection only to read.
     */
    public synchronized PushMessage getMessage(String messageId)
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        PushMessage result = null;
        try
        {
            db = this.getWritableDatabase();
            // Returns null when no row has the id; unlike readMessage, nothing is updated and the
            // listener is not called.
            cursor = db.rawQuery("SELECT * FROM message WHERE id = ?", new String[] { messageId });
            if (cursor.moveToNext())
                result = new PushMessage(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                try { cursor.close(); } catch(Exception e) {}
            }
            if (db != null)
            {
                try { db.close(); } catch(Exception e) {}
            }
        }
        return result;
    }
    

    /**
     * Its static field is initialised the first time getInstance reads it, which gives the lazy,
     * single creation of the helper.
     */
    private static final class PushMessagingSQLiteHelperHolder
    {
        public static final PushMessagingSQLiteHelper instance = new PushMessagingSQLiteHelper();
    }
}
