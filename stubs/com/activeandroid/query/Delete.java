// Stand-in for the ActiveAndroid library (not served by any registry): only the members this project uses.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * Start of a "DELETE FROM table ..." statement.
 */
public final class Delete {
    public Delete() {
    }

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<>(table, true);
    }
}
