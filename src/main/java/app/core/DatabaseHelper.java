/*
 * Wraps one SQLite database that every instance shares through static fields. Each query method
 * first calls openDatabase, which opens or creates oldmanphone.db under dbPath on first use and
 * reuses it afterwards, so dbPath must be set before the first call. The two query methods run a
 * setup statement and then a query. They return the cursor moved to its first row when it has one,
 * and the caller must close it.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库操作
 */
public class DatabaseHelper {

    /* 数据库文件所在目录 */
    public static String dbPath;
    /* 待使用的数据库 */
    public static SQLiteDatabase database;

    public DatabaseHelper() {
    }

    public Cursor queryWithExec(String execSql, String queryString) {
        openDatabase();
        database.execSQL(execSql);
        Cursor cur = database.rawQuery(queryString, null);
        // With zero rows the cursor stays before the first row, so callers should check getCount
        // before reading.
        if (cur.getCount() > 0) {
            cur.moveToFirst();
        }
        return cur;
    }

    public Cursor queryWithArgs(String execSql, String queryString, String[] queryArgs) {
        openDatabase();
        database.execSQL(execSql);
        // queryArgs bind in order to the ? placeholders in queryString.
        Cursor cur = database.rawQuery(queryString, queryArgs);
        if (cur.getCount() > 0) {
            cur.moveToFirst();
        }
        return cur;
    }

    public void checkOpen() {
        if (database != null) {
            database.isOpen();
        }
    }

    /**
     * 判断字段是否在表中存在
     *
     * @param tabName     表名
     * @param columnName   字段名
     * @return 是否存在
     */
    public boolean columnExists(String tabName, String columnName) {
        boolean result = false;
        openDatabase();
        try {
            int columnIndex = -1;
            // limit 0,1 reads at most one row; only the result's column names are needed, and
            // these are reported even for an empty table.
            String selectSql = "select * from " + tabName + " limit 0,1";
            Cursor cursor = database.rawQuery(selectSql, null);
            if (cursor != null) {
                columnIndex = cursor.getColumnIndex(columnName);
            }
            cursor.close();
            if (columnIndex != -1) {
                result = true;
            }
        } catch (Exception ex) {
        }
        // Any exception, such as a missing table, leaves the result false.
        return result;
    }

    /**
     * 判断表是否在库中存在
     *
     * @param tabName 表名
     * @return 是否存在
     */
    public boolean tableExists(String tabName) {
        boolean result = false;
        openDatabase();
        try {
            String selectSql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
            // The name is trimmed and bound as a parameter; count(*) always yields exactly one
            // row.
            Cursor cursor = database.rawQuery(selectSql, new String[]{tabName.trim()});
            if (cursor.moveToNext()) {
                if (cursor.getInt(0) > 0) {
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * 打开数据库
     *
     * @return 操作结果
     */
    public boolean openDatabase() {
        // openOrCreateDatabase throws on failure rather than returning, so this method returns
        // true whenever it returns.
        boolean openSuccess = false;
        if (database == null) {
            database = SQLiteDatabase.openOrCreateDatabase(dbPath + "/oldmanphone.db", null);
            openSuccess = true;
        } else {
            openSuccess = true;
        }
        return openSuccess;
    }

}
