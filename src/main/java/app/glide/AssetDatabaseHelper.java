/*
 * Ships a prebuilt SQLite database from the app's assets: when no valid local copy exists, the
 * asset of the same name is copied into the app's database directory and then opened read-write.
 * The constructor stores the paths and calls getDatabase at once, so creating the helper performs
 * the copy. SQLiteOpenHelper is used only to create the file before the copy, and through
 * getWritableDatabase to run onCreate or onUpgrade when the stored version is below the requested
 * one.
 */
package app.glide;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Static, so every instance shares them, and the most recently constructed helper sets the
     * paths that all instances use.
     */
    private static String DB_PATH;
    private static String DB_DIR;
    private static String DB_NAME;
    private final Context context;
    private SQLiteDatabase database;
    private int version = 2;
    private boolean deleteOnUpgrade = true;

    public AssetDatabaseHelper(Context context, String databaseName , int version, boolean deleteOnUpgrade) {
        super(context, databaseName, null, version);
        this.context = context;
        // Must be set before getDatabase, since the copy and the open both read these paths.
        DB_DIR = context.getDatabasePath(databaseName).getParent() + "/";
        DB_NAME = databaseName;
        DB_PATH = DB_DIR + DB_NAME;
        this.version = version;
        this.deleteOnUpgrade = deleteOnUpgrade;
        getDatabase();
    }

    private boolean copyDatabase(String dbPath) {
        try {
            deleteFile(DB_DIR + dbPath);
            InputStream is = context.getAssets().open(DB_NAME);
            FileOutputStream os = new FileOutputStream(DB_DIR + dbPath);
            byte[] buffer = new byte[1024];
            while (true) {
                int length;
                // Copies in 1 KB chunks until read returns no more bytes, then closes both streams
                // and returns true; any IOException gives false.
                if ((length = is.read(buffer)) > 0)
                    os.write(buffer, 0, length);
                else {
                    os.close();
                    is.close();
                    return true;
                }
            }
        }
        catch (IOException ignored) {
            return false;
        }
    }

    private void prepareDatabase() {
        if (!databaseExists(context, DB_NAME)) {
            if (databaseExistsOrInAssets(context, DB_NAME, true)) {
                // Opening and closing through the helper creates the database file and its
                // directory, so copyDatabase has a place to write; the copy then replaces that
                // file.
                this.getReadableDatabase();
                close();
                boolean copied = copyDatabase(DB_NAME);
                if (copied) {
                    Log.e(this.getClass().toString(), "Copyed Database");
                } else {
                    Log.i(this.getClass().toString(), "Error copying database!");
                }
            } else {
                Log.i(this.getClass().toString(), "Database doesn't exists in the local app");
            }
        }
    }

    private boolean deleteDatabase() {
        boolean deleted = false;
        if (database != null) {
            database.close();
            // Nulled so that a later getDatabase reopens the file instead of reusing the closed
            // handle.
            database = null;
        }
        deleted = deleteFile(DB_PATH);
        return deleted;
    }

    private static boolean deleteFile(String filename) {
        try {
            File f = new File(filename);
            // Returns true whether or not a file was present; the boolean from delete() is not
            // read.
            if (f.exists()) {
                f.delete();
            }
            return true;
        }
        catch (SQLException ignored) {}
        return false;
    }

    public static boolean databaseExists(Context context, String databaseFileName) {
        String DB_DIR = context.getDatabasePath(databaseFileName).getParent() + "/";
        String DB_PATH = DB_DIR + databaseFileName;
        File file = new File(DB_PATH);
        // A file counts only if it is non-empty and SQLite can open it read-write; an open failure
        // is logged and gives false.
        if (file.exists() && file.length() != 0) {
            try {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(DB_PATH,
                        null, SQLiteDatabase.OPEN_READWRITE);
                if (db != null) {
                    db.close();
                    return true;
                }
            }
            catch (SQLException e1) {
                Log.e(context.getClass().toString(), "Error while checking db");
            }
        }
        return false;
    }

    public static boolean databaseExistsOrInAssets(Context context, String databaseFileName,
                                                   boolean copyAssets) {
        // With copyAssets set, only the asset is checked, and a positive available() count counts
        // as present.
        if (copyAssets) {
            try {
                InputStream is = context.getAssets().open(databaseFileName);
                int size = is.available();
                is.close();
                if (size > 0) {
                    return true;
                }
            }
            catch (IOException ignored) {}
            return false;
        } else {
            return databaseExists(context, databaseFileName);
        }
    }

    @Override
    public void close() {
        if (database != null) database.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.setVersion(version);
        if (version > 1) {
            // With a version above 1 and deleteOnUpgrade set, the file the helper has just created
            // is removed.
            if (deleteOnUpgrade) {
                deleteDatabase();
                close();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Unlike onCreate, this ignores deleteOnUpgrade: any version increase deletes the local
        // file.
        if (newVersion > oldVersion) {
            deleteDatabase();
            close();
        }
    }

    protected SQLiteDatabase getDatabase() {
        if (database == null) {
            prepareDatabase();
            // Opened directly rather than through the helper, so the copied file's own stored
            // version is read; openDatabase throws if no file is there.
            database = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            if (database.getVersion() < version) {
                this.getWritableDatabase();
            }
        }
        return database;
    }
}
