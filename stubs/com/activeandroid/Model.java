// Stand-in for the ActiveAndroid library (not served by any registry): only the members this project uses.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/**
 * Base of a table row. The row id is null until the first save(); references to other models are
 * stored as their row id and loaded again when the row is read. A table and id have one object,
 * which every load and query hands back, its fields read again from the row.
 */
public abstract class Model {
    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row (and takes the new row id) or, once it has an id, updates it.
     */
    public final Long save() {
        Class<? extends Model> type = getClass();
        ContentValues values = new ContentValues();
        try {
            for (Field field : Cache.getColumnFields(type)) {
                putValue(values, Cache.quote(Cache.getColumnName(field)), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = Cache.quote(Cache.getTableName(type));
        if (mId == null) {
            // insert() logs and returns -1 on failure; the model then stays unsaved.
            long rowId = Cache.openDatabase().insert(table, null, values);
            if (rowId != -1) {
                mId = rowId;
                Cache.addEntity(this);
            }
        } else {
            Cache.openDatabase().update(table, values, Cache.quote(Cache.getIdName(type)) + "=?",
                    new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        if (mId == null) {
            return;
        }
        Class<? extends Model> type = getClass();
        Cache.removeEntity(this);
        Cache.openDatabase().delete(Cache.quote(Cache.getTableName(type)),
                Cache.quote(Cache.getIdName(type)) + "=?", new String[]{mId.toString()});
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(Cache.quote(Cache.getIdName(type)) + "=?", id).executeSingle();
    }

    /**
     * Rows of the given model whose reference column points at this row.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Cache.quote(foreignKey) + "=?", getId()).execute();
    }

    /**
     * Fills the id and the column fields from the current cursor row. A column missing from the
     * cursor (an older table) leaves its field untouched.
     */
    public final void loadFromCursor(Cursor cursor) {
        Class<? extends Model> type = getClass();
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(Cache.getIdName(type)));
        Cache.addEntity(this);
        try {
            for (Field field : Cache.getColumnFields(type)) {
                int index = cursor.getColumnIndex(Cache.getColumnName(field));
                if (index >= 0) {
                    field.set(this, readValue(cursor, index, field.getType()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return Cache.getTableName(getClass()) + "@" + getId();
    }

    private static void putValue(ContentValues values, String key, Object value) {
        value = Cache.toDatabaseValue(value);
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Double || value instanceof Float) {
            values.put(key, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).longValue());
        } else {
            values.put(key, value.toString());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        boolean isNull = cursor.isNull(index);
        if (type == int.class) {
            return isNull ? 0 : cursor.getInt(index);
        } else if (type == long.class) {
            return isNull ? 0L : cursor.getLong(index);
        } else if (type == boolean.class) {
            return !isNull && cursor.getLong(index) != 0;
        } else if (type == double.class) {
            return isNull ? 0d : cursor.getDouble(index);
        } else if (isNull) {
            return null;
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, cursor.getString(index));
        } else if (Model.class.isAssignableFrom(type)) {
            return load((Class) type, cursor.getLong(index));
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }
}
