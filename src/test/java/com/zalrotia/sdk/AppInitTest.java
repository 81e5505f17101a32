/*
 * Checks the SDK state after the application has started under Robolectric: the production API
 * token in the app settings, the model tables in the ActiveAndroid database, a configuration that
 * survives Java serialization, and what init refuses. Two tests read the state the app's start
 * left behind. The other two dispose first, so they see an SDK with nothing set up. tearDown
 * disposes after each test, so every test begins from a fresh start.
 */
package com.zalrotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.singletons.CommonSingleton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The manifest's App runs LvgStream.init when the process starts: the api token is stored, the database holds
 * every model's table and the configuration, server included, can be serialized. init refuses a configuration
 * without a key or, with VoIP on, without a sender id, and dispose releases the database.
 */
@RunWith(RobolectricTestRunner.class)
public class AppInitTest
{
    @After
    public void tearDown()
    {
        // This runs even when the test has already disposed. disposeReleasesDatabase shows that
        // afterwards Cache.openDatabase throws.
        LvgStream.dispose();
    }

    @Test
    public void appStartStoresTokenAndCreatesTables()
    {
        // The stored token must be the production constant. Nothing in this test passes a
        // configuration of its own.
        assertEquals(APIServerConfiguration.APITokenProduction, CommonSingleton.getInstance().getAppSetting().getApiToken());

        Set<String> tables = new HashSet<>();
        // sqlite_master lists every object in the SQLite file. The type filter keeps only tables,
        // so indexes and views are not counted.
        Cursor cursor = Cache.openDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext())
        {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        // Only presence is checked, so extra tables such as Android's own metadata table do not
        // fail the test.
        for (String table : new String[]{"users", "claims", "demonstrations", "upload_files", "photo_files",
                "offline_upload_statistic", "upload_file_etag"})
        {
            // The table name is the assertion message, so a failure names the missing table.
            assertTrue(table, tables.contains(table));
        }
    }

    @Test
    public void initRejectsMissingKeyAndSenderId()
    {
        // Disposing first lets the last check show that the refused init calls opened no database.
        LvgStream.dispose();
        LvgConfException noKey = assertThrows(LvgConfException.class, () -> LvgStream.init(RuntimeEnvironment.getApplication(),
                new LvgConf.Builder().setApiKey("").build()));
        // An empty key is refused with this exact message.
        assertEquals("Incorrect api token. Perhaps value is null or empty.", noKey.getMessage());
        // A key is present here, but VoIP is on with a null sender id, which is refused too. Only
        // the exception type is checked.
        assertThrows(LvgConfException.class, () -> LvgStream.init(RuntimeEnvironment.getApplication(),
                new LvgConf.Builder().setApiKey("key").setVOIPEnabled(true, null).build()));
        // Neither refused call left a database open.
        assertThrows(IllegalStateException.class, Cache::openDatabase);
    }

    @Test
    public void appConfigurationSerializesWithItsServer() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The configuration built at the app's start is written with standard Java serialization.
        // This throws NotSerializableException if any object it reaches, such as the server
        // configuration, is not Serializable.
        new ObjectOutputStream(bytes).writeObject(CommonSingleton.getInstance().getLvgConf());
        LvgConf copy = (LvgConf) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // Equal server fields show that the nested API server configuration came through the round
        // trip.
        assertEquals(CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server, copy.getAPIServerConf().server);
    }

    @Test
    public void disposeReleasesDatabase()
    {
        // This disposes here instead of leaving it to tearDown, so the check runs in between.
        LvgStream.dispose();

        assertThrows(IllegalStateException.class, Cache::openDatabase);
    }
}
