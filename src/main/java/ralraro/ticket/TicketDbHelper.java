/*
 * SQLiteOpenHelper for the ticket database at version 1. The table is created on first open, and
 * getDatabase opens the database for writing, turning an open failure into a logged null.
 */
package ralraro.ticket;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ralraro.log.Log2;

/**
 * Opens the ticket database with its one table, LoginInfo. A row is identified by account and
 * LOGIN_TYPE.
 */
public class TicketDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "channel_ticket.db";
    private static final int DB_VERSION = 1;

    public TicketDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key or unique constraint, so keeping account with LOGIN_TYPE unique is
        // left to the code that writes rows; IF NOT EXISTS leaves an existing table untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS LoginInfo (account TEXT, B2_KEY BLOB, GTKEY_B2 BLOB,"
                + " UID BLOB, VERSION INTEGER, A2Hash INTEGER, LOGIN_TYPE INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The writable database, or null when it cannot be opened.
     */
    public SQLiteDatabase getDatabase() {
        try {
            return getWritableDatabase();
        } catch (Exception e) {
            Log2.error("Ticket/Db", "open database failed", e);
            return null;
        }
    }
}
