/*
 * Opens an existing SQLite file named msgstore.db in a directory the caller supplies, read-write,
 * and never creates or migrates it, since onCreate and onUpgrade are empty. Callers can test
 * databaseFileExists first or use the boolean from openDatabase. close releases both the handle
 * opened directly here and any handle the helper base manages.
 */
package syvovex.wachatbot;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class ChatDatabaseHelper extends SQLiteOpenHelper {

    private static String logTag = "DataBaseHelper";
    private static String fileName = "msgstore.db";
    private String dbPath;
    private final Context context;
    private SQLiteDatabase database;

    /**
     * The path is joined to the file name with no separator, so it must end in one; for example
     * "/x/db/" gives "/x/db/msgstore.db".
     */
    public ChatDatabaseHelper(Context context, String path) {
        super(context, path + fileName, null, 1);
        this.dbPath = path;
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public boolean databaseFileExists() {
        File dbFile = new File(dbPath + fileName);
        return dbFile.exists();
    }

    public boolean openDatabase() {
        boolean success = false;
        String path = dbPath + fileName;
        if (this.databaseFileExists()) {
            this.database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } else {
            Log.e(ChatDatabaseHelper.logTag, "Database can't be opened");
        }

        // Success depends on the field rather than on this call, so a handle left open by an
        // earlier call also returns true.
        if (this.database != null) {
            success = true;
        }

        return success;
    }

    @Override
    public synchronized void close() {
        if (this.database != null) {
            this.database.close();
            this.database = null;
        }

        super.close();
    }
}
