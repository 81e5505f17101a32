// Stand-in for the ActiveAndroid library (not served by any registry): only the members this project uses.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * The table part of a Select or Delete. The where text goes verbatim after WHERE (it may carry its
 * own ORDER BY), orderBy after that; the arguments are bound as parameters, null included.
 * Typed by the model (the library's From is not), so execute gives a list of the model.
 */
public final class From<T extends Model> {
    private static final Object[] NO_ARGS = new Object[0];

    private final Class<T> mType;
    private final boolean mDelete;
    private String mWhere;
    private Object[] mArgs = NO_ARGS;
    private String mOrderBy;

    From(Class<T> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From<T> where(String clause) {
        return where(clause, NO_ARGS);
    }

    public From<T> where(String clause, Object... args) {
        mWhere = clause;
        mArgs = args != null ? args : NO_ARGS;
        return this;
    }

    public From<T> orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public String toSql() {
        return (mDelete ? "DELETE FROM " : "SELECT * FROM ") + tail();
    }

    /**
     * The matching rows, references loaded; for a Delete, deletes them and returns an empty list.
     */
    public List<T> execute() {
        List<T> result = new ArrayList<>();
        if (mDelete) {
            SQLiteStatement statement = Cache.openDatabase().compileStatement(toSql());
            try {
                bind(statement);
                statement.executeUpdateDelete();
            } finally {
                statement.close();
            }
            return result;
        }
        Cursor cursor = query();
        try {
            while (cursor.moveToNext()) {
                result.add(create(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The first matching row or null; for a Delete, deletes the rows and returns null.
     */
    public T executeSingle() {
        if (mDelete) {
            execute();
            return null;
        }
        Cursor cursor = query();
        try {
            return cursor.moveToFirst() ? create(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    public int count() {
        SQLiteStatement statement = Cache.openDatabase().compileStatement("SELECT COUNT(*) FROM " + tail());
        try {
            bind(statement);
            return (int) statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    private String tail() {
        StringBuilder sql = new StringBuilder("\"").append(Cache.getTableName(mType)).append('"');
        if (mWhere != null) {
            sql.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        return sql.toString();
    }

    /**
     * rawQuery(String[]) rejects null, so the arguments are bound on the query through the factory.
     */
    private Cursor query() {
        return Cache.openDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable,
                                    SQLiteQuery query) {
                bind(query);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, toSql(), null, null);
    }

    private void bind(SQLiteProgram program) {
        for (int i = 0; i < mArgs.length; i++) {
            Object arg = Cache.toDatabaseValue(mArgs[i]);
            if (arg == null) {
                program.bindNull(i + 1);
            } else if (arg instanceof Double || arg instanceof Float) {
                program.bindDouble(i + 1, ((Number) arg).doubleValue());
            } else if (arg instanceof Number) {
                program.bindLong(i + 1, ((Number) arg).longValue());
            } else {
                program.bindString(i + 1, arg.toString());
            }
        }
    }

    /**
     * The object kept for the row, or a new one, filled from the cursor.
     */
    private T create(Cursor cursor) {
        try {
            T model = mType.cast(Cache.getEntity(mType, cursor.getLong(cursor.getColumnIndexOrThrow(Cache.getIdName(mType)))));
            if (model == null) {
                Constructor<T> constructor = mType.getDeclaredConstructor();
                constructor.setAccessible(true);
                model = constructor.newInstance();
            }
            model.loadFromCursor(cursor);
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + mType.getName(), e);
        }
    }
}
