/*
 * Saves two favourite stations through the DAO on the Robolectric application's database, reads
 * them back newest first, and deletes one by its id. Host.reset clears the database singleton
 * before the test, and Host.stop in tearDown clears the shared statics again afterwards.
 */
package com.calteto.xgoose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.calteto.xgoose.database.dao.AppDatabase;
import com.calteto.xgoose.database.dao.DAO;
import com.calteto.xgoose.database.dao.RadioEntity;
import com.calteto.xgoose.models.Radio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favourites storage. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Test
    public void favouritesAreStoredAndReadBackAsFragmentCategoryReadsThem() throws Exception {
        // This nulls AppDatabase's static instance, so getDb opens a new database instead of one
        // an earlier test filled.
        Host.reset();
        DAO dao = AppDatabase.getDb(context).get();
        Radio older = new Radio();
        older.radio_id = "7";
        older.radio_name = "City News 24";
        older.radio_url = "http://127.0.0.1/hls/city-news.m3u8";
        dao.insertRadio(RadioEntity.entity(older));
        // The pause puts the second insert at least 5 ms after the first, which the newest-first
        // check at index 0 depends on.
        Thread.sleep(5);
        Radio newer = new Radio();
        // The id holds a quote and a semicolon and must round-trip as plain data; the delete below
        // finds the row by that exact string.
        newer.radio_id = "it's; DROP TABLE radio";
        newer.radio_name = "Quoted";
        dao.insertRadio(RadioEntity.entity(newer));

        assertEquals("newest first", "Quoted", dao.getAllRadio().get(0).original().radio_name);
        Radio back = dao.getAllRadio().get(1).original();
        assertEquals("City News 24", back.radio_name);
        assertEquals(older.radio_url, back.radio_url);

        dao.deleteRadio(newer.radio_id);
        assertNull(dao.getRadio(newer.radio_id));
        assertEquals(1, dao.getAllRadio().size());
    }
}
