/*
 * Manages the app's own rules.db. The helper base is given schema version 8, and onUpgrade adds
 * columns to an existing rules table one step at a time. No table is created here, since onCreate
 * is empty. openDatabase separately opens the file read-write if it exists, and close shuts both
 * that handle and the helper's own.
 */
package syvovex.wachatbot;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class RulesDatabaseHelper extends SQLiteOpenHelper {

    private static String logTag = "DataBaseHelper2";
    /**
     * Each constructor call replaces this static default with the full path of rules.db. Because
     * dbSuffix stays empty, file checks use that path unchanged. Being static, the value is shared
     * by all instances.
     */
    private static String dbPath = "/data/data/syvovex.wachatbot/databases/";
    private static String dbSuffix = "";
    private final Context context;
    private SQLiteDatabase database;

    public RulesDatabaseHelper(Context context) {
        super(context, "rules.db", null, 8);
        this.dbPath = context.getDatabasePath("rules.db").getPath();
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase dataBase, int oldVersion, int newVersion) {
        // Each step runs for every old version at or below its threshold. Upgrading from 1 applies
        // all seven steps in order, while upgrading from 7 only adds no_duplicate_off. The steps
        // must stay in ascending order.
        if (oldVersion <= 1)
            dataBase.execSQL("ALTER TABLE rules ADD ignoredContacts DEFAULT ''");
        if (oldVersion <= 2)
            dataBase.execSQL("UPDATE rules SET ignoredContacts = '' WHERE ignoredContacts IS NULL");
        if (oldVersion <= 3)
            dataBase.execSQL("ALTER TABLE rules ADD recipients DEFAULT 'c'");
        if (oldVersion <= 4)
            dataBase.execSQL("ALTER TABLE rules ADD disabled DEFAULT '0'");
        if (oldVersion <= 5)
            dataBase.execSQL("ALTER TABLE rules ADD multiple DEFAULT 'all'");
        if (oldVersion <= 6) {
            // This step adds a time column plus the seven two-letter columns mo through su in one
            // pass, each with its own default.
            dataBase.execSQL("ALTER TABLE rules ADD time DEFAULT '0'");
            dataBase.execSQL("ALTER TABLE rules ADD mo DEFAULT ''");
            dataBase.execSQL("ALTER TABLE rules ADD tu DEFAULT ''");
            dataBase.execSQL("ALTER TABLE rules ADD we DEFAULT ''");
            dataBase.execSQL("ALTER TABLE rules ADD th DEFAULT ''");
            dataBase.execSQL("ALTER TABLE rules ADD fr DEFAULT ''");
            dataBase.execSQL("ALTER TABLE rules ADD sa DEFAULT ''");
            dataBase.execSQL("ALTER TABLE rules ADD su DEFAULT ''");
        }

        if (oldVersion <= 7) {
            dataBase.execSQL("ALTER TABLE rules ADD no_duplicate_off DEFAULT '0'");
        }
    }

    public boolean databaseFileExists() {
        File dbFile = new File(dbPath + dbSuffix);
        return dbFile.exists();
    }

    public boolean openDatabase() {
        boolean succes = false;
        String path = dbPath + dbSuffix;
        if (this.databaseFileExists()) {
            this.database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } else {
            Log.e(RulesDatabaseHelper.logTag, "Database2 doesn't exist");
        }

        if (this.database != null) {
            succes = true;
        }

        return succes;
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
