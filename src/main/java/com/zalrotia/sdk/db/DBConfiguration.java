/*
 * Sets up the local ActiveAndroid database and patches its schema in place. init picks a file name
 * from the production flag and app type, registers seven model classes at version 26 and
 * initializes the library. It then runs migrations guarded by column checks from
 * isFieldExistInTable. PRO builds also get AWS upload columns on two tables and a repair of claims
 * without a user; every build gets a sync timestamp column. Each migration step catches its own
 * exceptions, reports them and continues, so one failure does not stop the rest.
 */
package com.zalrotia.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.zalrotia.sdk.constants.LibraryVariants;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.Demonstrations;
import com.zalrotia.sdk.db.model.OfflineUploadStatistic;
import com.zalrotia.sdk.db.model.PhotoFiles;
import com.zalrotia.sdk.db.model.UploadFileETag;
import com.zalrotia.sdk.db.model.UploadFiles;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.error.ErrorHandler;
import com.zalrotia.sdk.singletons.CommonSingleton;

import java.util.List;

public class DBConfiguration {
    private static final String TAG = "DBConfiguration";
    /**
     * Passed to ActiveAndroid.initialize as its logging flag and fixed to true.
     */
    private static final boolean isDebug = true;

    @SuppressWarnings("unchecked")
    public static void init(Context context) {
        // The file name depends on the production flag and app type. PRO uses the pro beta file,
        // or zalrotia_beta.db in production; every other type, null included, uses the lite
        // files.
        String DBName = "zalrotia_lite_3_beta.db";
        if (CommonSingleton.getInstance().isProduction())
            DBName = "zalrotia_lite_3.db";
        // Example: production PRO first gets the lite production name and is then overwritten to
        // zalrotia_beta.db, so for PRO this later check always wins.
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            DBName = "zalrotia_pro_beta.db";
            if (CommonSingleton.getInstance().isProduction()) {
                DBName = "zalrotia_beta.db";
            }
        }

        // Models and version are fixed before initialize, and every query and raw SQL call below
        // needs the library initialized, so this order must stay.
        Configuration dbConfiguration = new Configuration.Builder(context)
                .addModelClass(Users.class)
                .addModelClass(Claims.class)
                .addModelClass(Demonstrations.class)
                .addModelClass(UploadFiles.class)
                .addModelClass(PhotoFiles.class)
                .addModelClass(OfflineUploadStatistic.class)
                .addModelClass(UploadFileETag.class)
                .setDatabaseName(DBName).setDatabaseVersion(26).create();
        ActiveAndroid.initialize(dbConfiguration, isDebug);
        // Upgrade aws database
        if (CommonSingleton.getInstance().getAppType() == LibraryVariants.PRO) {
            // Add fields for PhotoFiles
            try {
                Log.i(TAG, "Check table photo_files");
                // One column check stands for all five: if aws_key exists the whole batch is
                // skipped, so a column added to this batch later will not reach databases that
                // already have aws_key.
                if (!isFieldExistInTable("aws_key", PhotoFiles.class)) {
                    Log.i(TAG, "Start table update");
                    ActiveAndroid.execSQL("ALTER TABLE photo_files ADD COLUMN aws_key VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE photo_files ADD COLUMN aws_policy VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE photo_files ADD COLUMN aws_signature VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE photo_files ADD COLUMN aws_uploadId VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE photo_files ADD COLUMN aws_is_upload NUMERIC");
                }
            } catch (Exception e) {
                String errorMessage = "Migration error -> Update table photo_files by AWS";
                ErrorHandler.getInstance().setError(e, errorMessage);
                Log.e(TAG, errorMessage);
                e.printStackTrace();
            }
            // Add fields for UploadFiles
            try {
                Log.i(TAG, "Check table upload_files");
                // The same single-column check as for photo_files, applied to upload_files.
                if (!isFieldExistInTable("aws_key", UploadFiles.class)) {
                    Log.i(TAG, "Start table update");
                    ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN aws_key VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN aws_policy VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN aws_signature VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN aws_uploadId VARCHAR");
                    ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN aws_is_upload NUMERIC");
                }
            } catch (Exception e) {
                String errorMessage = "Migration error -> Update table upload_files by AWS";
                ErrorHandler.getInstance().setError(e, errorMessage);
                Log.e(TAG, errorMessage);
                e.printStackTrace();
            }
            // Add dependencies for Claims and Users
            try {
                // All upload files are loaded only when some claim has a null Users column. Each
                // file's non-null claim then takes that file's user and is saved; a claim reached
                // only from files with no user stays null.
                int countEmptyUserClaims = new Select().from(Claims.class)
                        .where("Users is null").count();
                if (countEmptyUserClaims > 0) {
                    List<UploadFiles> uploadFiles = new Select()
                            .from(UploadFiles.class).execute();
                    for (UploadFiles file : uploadFiles) {
                        Claims claims = file.getClaims();
                        if (claims != null) {
                            claims.setUser(file.getUser());
                            claims.save();
                        }
                    }
                    // Runs after the relinking loop, so only claims that no file could give a user
                    // are removed; placed before the loop, it would delete every unlinked claim.
                    new Delete().from(Claims.class).where("Users is null").execute();
                }
            } catch (Exception e) {
                String errorMessage = "Migration error -> Update relation users and claims by files";
                ErrorHandler.getInstance().setError(e, errorMessage);
                Log.e(TAG, errorMessage);
                e.printStackTrace();
            }
        }
        // Table migration
        try {
            Log.i(TAG, "Check table upload_files");
            // Runs for every app type, unlike the AWS steps above.
            if (!isFieldExistInTable("sync_timestamp", UploadFiles.class)) {
                Log.i(TAG, "Start upload_files table update");
                ActiveAndroid.execSQL("ALTER TABLE upload_files ADD COLUMN sync_timestamp NUMERIC");
            }
        } catch (Exception e) {
            String errorMessage = "Migration error -> Update table upload_files";
            ErrorHandler.getInstance().setError(e, errorMessage);
            Log.e(TAG, errorMessage);
            e.printStackTrace();
        }

    }

    /**
     * Releases ActiveAndroid's database; call init again before any further queries.
     */
    public static void dispose() {
        ActiveAndroid.dispose();
    }

    /**
     * Check whether the table already has the field
     *
     * @param fieldName Name of the field
     * @param model     Entity
     * @return true - if the field exists
     */
    public static boolean isFieldExistInTable(@NonNull String fieldName, Class<? extends Model> model) {
        boolean isExists = false;
        // The model's SELECT with limit 1 reads at most one row. Column names come from the cursor
        // metadata, so an empty table still reports its columns.
        String query = new Select().from(model).toSql() + " limit 1";
        Cursor cursor = null;
        try {
            cursor = Cache.openDatabase().rawQuery(query, null);
            String colNames[] = cursor.getColumnNames();
            for (String colName : colNames) {
                // The comparison ignores case, matching SQLite's case-insensitive column names;
                // for example, AWS_KEY matches aws_key.
                if (colName.equalsIgnoreCase(fieldName)) {
                    isExists = true;
                    break;
                }
            }
        } finally {
            // The cursor is closed even when the query throws; the exception then reaches the
            // caller, which in init is caught by that migration's handler.
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExists;
    }
}
