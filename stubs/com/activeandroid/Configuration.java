// Stand-in for the ActiveAndroid library (not served by any registry): only the members this project uses.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database file name, version and the model classes whose tables ActiveAndroid.initialize creates.
 */
public final class Configuration {
    private final Context mContext;
    private final String mDatabaseName;
    private final int mDatabaseVersion;
    private final List<Class<? extends Model>> mModelClasses;

    private Configuration(Builder builder) {
        mContext = builder.mContext;
        mDatabaseName = builder.mDatabaseName;
        mDatabaseVersion = builder.mDatabaseVersion;
        mModelClasses = Collections.unmodifiableList(new ArrayList<>(builder.mModelClasses));
    }

    Context getContext() {
        return mContext;
    }

    String getDatabaseName() {
        return mDatabaseName;
    }

    int getDatabaseVersion() {
        return mDatabaseVersion;
    }

    List<Class<? extends Model>> getModelClasses() {
        return mModelClasses;
    }

    public static class Builder {
        private final Context mContext;
        private String mDatabaseName = "Application.db";
        private int mDatabaseVersion = 1;
        private final List<Class<? extends Model>> mModelClasses = new ArrayList<>();

        public Builder(Context context) {
            // The application context, so the configuration does not hold on to an activity.
            Context app = context.getApplicationContext();
            mContext = app != null ? app : context;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            mModelClasses.add(modelClass);
            return this;
        }

        public Builder setDatabaseName(String databaseName) {
            mDatabaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            mDatabaseVersion = databaseVersion;
            return this;
        }

        public Configuration create() {
            return new Configuration(this);
        }
    }
}
