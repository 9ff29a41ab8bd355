/*
 * Wraps an SQLite database obtained through AssetDatabaseHelper and runs raw SQL on it. Each query
 * or statement that runs reopens the database first and closes it afterwards. Failures are
 * absorbed: queryRows returns null, queryScalar returns an empty string and execute returns false,
 * so callers must check these values rather than catch exceptions. The public query and execute
 * methods are synchronized on the instance, which keeps one caller from closing the database while
 * another uses it. decode is a standalone text transform that does not touch the database.
 */
package app.glide;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHelper {
    private Context context;
    private SQLiteDatabase database;
    private String databaseName;
    private String[] queryArgs;
    /**
     * Holds the most recent queryRows result, which is what that method returns.
     */
    private String[][] lastResult;
    private int version;

    public DatabaseHelper(Context context, String databaseName, boolean forceUpdate) {
        // forceUpdate selects version 25 instead of 1, and that version is passed to
        // AssetDatabaseHelper together with the flag.
        this.version = forceUpdate ? 25 : 1;
        this.context = context;
        this.databaseName = databaseName;
        this.openDatabase(forceUpdate);
    }

    /**
     * First replaces three markers: *+* becomes a backtick, *~* a single quote and *-* a double
     * quote. Then it reverses the whole string, splits it on spaces and takes words alternately
     * from the front and the back. For example, words A B C D become A D B C. Every output word,
     * including the last, is followed by a space.
     */
    public static String decode(String s) {
        String tmp = "";
        String withBackticks = s.replace("*+*", "`");
        String withQuotes = withBackticks.replace("*~*", "'");
        String unescaped = withQuotes.replace("*-*", "\"");

        int length = unescaped.length();
        for (int position = length; position >= 1; --position) {
            // Appends one character at a time from the end, so "abc" becomes "cba".
            tmp = tmp + unescaped.substring(position - 1, position);
        }

        String[] words = tmp.split(" ");

        unescaped = "";
        int fromStart = 0;
        int fromEnd = 0;
        for (int index = 0; index <= words.length - 1; ++index) {
            if (index % 2 == 0) {
                unescaped = unescaped + words[fromStart] + " ";
                fromStart = fromStart + 1;
            } else {
                fromEnd = fromEnd + 1;
                unescaped = unescaped + words[words.length - fromEnd] + " ";
            }
        }
        return unescaped;
    }

    /**
     * Returns true only when a database object was obtained. If an exception occurs during a
     * forced open, it retries once without forcing; an unforced failure returns false. The query
     * methods ignore this result and rely on their own catch blocks when the database cannot be
     * used.
     */
    private boolean openDatabase(boolean forceUpdate) {
        try {
            AssetDatabaseHelper assetDatabaseHelper = new AssetDatabaseHelper(this.context, this.databaseName, this.version, forceUpdate);
            this.database = assetDatabaseHelper.getDatabase();
            return this.database != null;
        } catch (Exception ex) {
            // one retry without forced update, then the caller gets false
            return forceUpdate && this.openDatabase(false);
        }
    }

    /**
     * Вернуть таблицу после выборки
     *
     * @param query
     * @return данные в виде строкового двухмерного массива
     * <p/>
     * Следует учитывать, что каждый запрос переоткрывает таблицу и закрывает после.
     */
    public synchronized String[][] queryRows(String query) {
        // Queries of one character or less skip the database entirely and leave lastResult
        // untouched.
        if (query.length() > 1) {
            try {
                // Each call reopens the database because the previous call closed it at the end.
                this.openDatabase(false);
                Cursor cursor = this.database.rawQuery(query, this.queryArgs);
                int rowCount = cursor.getCount();
                int columnCount = cursor.getColumnCount();
                // The array is sized from the cursor before reading, so an empty result gives a
                // zero-row array rather than null.
                this.lastResult = new String[rowCount][columnCount];

                // moveToFirst is false when there are no rows, leaving the empty array; otherwise
                // each row's columns are read as strings in cursor order.
                if (cursor.moveToFirst()) {
                    int rowIndex = 0;
                    int columnIndex = 0;
                    do {
                        for (columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                            this.lastResult[rowIndex][columnIndex] = cursor.getString(columnIndex);
                        }
                        rowIndex++;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                // Any failure, including a failed open, yields null instead of a partial table.
                this.lastResult = null;
            }

            // The database is closed even after a failure, so the next call must open it again.
            if (this.database != null) this.database.close();
        }
        return this.lastResult;
    }

    public String queryScalar(String sql) {
        // Delegates with the instance's queryArgs as bind arguments.
        return this.queryScalar(sql, this.queryArgs);
    }

    public synchronized String queryScalar(String sql, String[] selectionArgs) {
        // An empty string is returned for empty SQL, no rows or a failure, and callers treat it as
        // zero or missing.
        String result = "";
        int sqlQueryLength = sql.length();
        if (sqlQueryLength > 0) {
            try {
                this.openDatabase(false);
                Cursor cursor = this.database.rawQuery(sql, selectionArgs);
                // Only the first column of the first row is read; further rows are ignored.
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // finally closes the database on success and failure alike.
                if (this.database != null) this.database.close();
            }
        }

        return result;
    }

    /**
     * Выполнить запрос без выборки строк
     *
     * @param sql
     * @return true - если без ошибок
     */
    public synchronized boolean execute(String sql) {
        // Returns true when execSQL completes and false on any exception, including a failed open;
        // the finally block closes the database before either return.
        try {
            this.openDatabase(false);
            this.database.execSQL(sql);
        } catch (Exception ex) {
            return false;
        } finally {
            if (this.database != null) this.database.close();
        }

        return true;
    }

    public synchronized boolean execute(String sql, Object[] bindArgs) {
        // Same as execute(String) but passes bindArgs to execSQL, so ? placeholders are filled by
        // SQLite rather than by string building.
        try {
            this.openDatabase(false);
            this.database.execSQL(sql, bindArgs);
        } catch (Exception ex) {
            return false;
        } finally {
            if (this.database != null) this.database.close();
        }

        return true;
    }
}
