// Stand-in for the ActiveAndroid library (not served by any registry): only the members this project uses.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the one shared database (SQLiteDatabase serialises access from several threads itself),
 * the table layout of each model, read from its annotations, and one object per loaded or saved row.
 */
public final class Cache {
    private static final Map<Class<?>, List<Field>> sColumnFields = new ConcurrentHashMap<>();
    private static final Map<String, Model> sEntities = new ConcurrentHashMap<>();
    private static SQLiteOpenHelper sHelper;
    private static SQLiteDatabase sDatabase;

    private Cache() {
    }

    static synchronized void initialize(Configuration configuration) {
        if (sDatabase != null) {
            return;
        }
        SQLiteOpenHelper helper = new SQLiteOpenHelper(configuration.getContext(),
                configuration.getDatabaseName(), null, configuration.getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created below on every open.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Column changes are the caller's job (ActiveAndroid.execSQL).
            }
        };
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            db.execSQL(createTableSql(type));
        }
        sHelper = helper;
        sDatabase = db;
    }

    static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sDatabase = null;
        sEntities.clear();
    }

    private static String getEntityKey(Class<? extends Model> type, long id) {
        return getTableName(type) + "@" + id;
    }

    /**
     * The object kept for the row of that table and id, or null.
     */
    public static Model getEntity(Class<? extends Model> type, long id) {
        return sEntities.get(getEntityKey(type, id));
    }

    static void addEntity(Model model) {
        sEntities.put(getEntityKey(model.getClass(), model.getId()), model);
    }

    static void removeEntity(Model model) {
        sEntities.remove(getEntityKey(model.getClass(), model.getId()));
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid is not initialized");
        }
        return sDatabase;
    }

    public static String getTableName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).name();
    }

    /**
     * Name of the INTEGER primary key column (Table.id).
     */
    public static String getIdName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).id();
    }

    static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    /**
     * The @Column fields of the class and its superclasses below Model, made accessible.
     */
    static List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = sColumnFields.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            fields = Collections.unmodifiableList(fields);
            sColumnFields.put(type, fields);
        }
        return fields;
    }

    /**
     * A Java value as SQLite stores it: a Model as its row id, a boolean as 0/1, a Date as millis,
     * an enum as its name; null, numbers and strings as they are.
     */
    public static Object toDatabaseValue(Object value) {
        if (value instanceof Model) {
            return ((Model) value).getId();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    static String getColumnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    /**
     * No FOREIGN KEY clauses: a referenced row may be deleted while others still point at it.
     */
    private static String createTableSql(Class<? extends Model> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(getTableName(type))).append(" (")
                .append(quote(getIdName(type))).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : getColumnFields(type)) {
            sql.append(", ").append(quote(getColumnName(field))).append(' ').append(sqlType(field.getType()));
        }
        return sql.append(')').toString();
    }

    /**
     * double → REAL; String and enum name → TEXT; int, long, boolean (0/1), Date (millis) and a
     * Model reference (its row id) → INTEGER.
     */
    private static String sqlType(Class<?> type) {
        if (type == double.class) {
            return "REAL";
        }
        if (type == String.class || type.isEnum()) {
            return "TEXT";
        }
        return "INTEGER";
    }
}
