/*
 * Favourite stations: listed newest first, added (replacing a row with the same id), removed and
 * looked up by station id. DAO_Impl implements it by hand, as room-compiler would.
 */
package com.calteto.xgoose.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DAO {

    @Query("SELECT * FROM radio ORDER BY saved_date DESC")
    List<RadioEntity> getAllRadio();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertRadio(RadioEntity radio);

    @Query("DELETE FROM radio WHERE radio_id = ?")
    void deleteRadio(String radio_id);

    /** The favourite with this id, or null when the station is not a favourite. */
    @Query("SELECT * FROM radio WHERE radio_id = ? LIMIT 1")
    RadioEntity getRadio(String radio_id);
}
