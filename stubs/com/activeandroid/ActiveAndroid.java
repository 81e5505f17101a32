// Stand-in for the ActiveAndroid library (not served by any registry): only the members this project uses.
package com.activeandroid;

/**
 * Entry point: opens the shared database, runs raw statements and closes it again.
 */
public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    /**
     * Opens the database and creates the missing tables of the configured models. A second call
     * while open is ignored. The library's logging flag has no effect here.
     */
    public static void initialize(Configuration configuration, boolean loggingEnabled) {
        Cache.initialize(configuration);
    }

    public static void execSQL(String sql) {
        Cache.openDatabase().execSQL(sql);
    }

    public static void dispose() {
        Cache.dispose();
    }
}
