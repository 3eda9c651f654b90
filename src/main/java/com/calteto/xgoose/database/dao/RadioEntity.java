/*
 * One favourite station: a row of the `radio` table. The columns are exactly those that
 * AppDatabase_Impl creates and validates; saved_date is the time the station was added, in
 * milliseconds, and orders the favourites list newest first.
 */
package com.calteto.xgoose.database.dao;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.calteto.xgoose.models.Radio;

@Entity(tableName = "radio")
public class RadioEntity {

    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "radio_id")
    public String radio_id = "";

    @ColumnInfo(name = "radio_name")
    public String radio_name;

    @ColumnInfo(name = "radio_image")
    public String radio_image;

    @ColumnInfo(name = "radio_url")
    public String radio_url;

    @ColumnInfo(name = "radio_type")
    public String radio_type;

    @ColumnInfo(name = "view_count")
    public String view_count;

    @ColumnInfo(name = "category_name")
    public String category_name;

    @ColumnInfo(name = "saved_date")
    public long saved_date;

    public RadioEntity() {
    }

    /** A favourite made from a station, stamped with the current time. */
    public static RadioEntity entity(Radio radio) {
        RadioEntity entity = new RadioEntity();
        entity.radio_id = orEmpty(radio.radio_id);
        entity.radio_name = radio.radio_name;
        entity.radio_image = radio.radio_image;
        entity.radio_url = radio.radio_url;
        entity.radio_type = radio.radio_type;
        entity.view_count = radio.view_count;
        entity.category_name = radio.category_name;
        entity.saved_date = System.currentTimeMillis();
        return entity;
    }

    /**
     * The station this row describes. The table keeps no low/high stream or quality names, so
     * those stay empty; null columns become "" as in a station from the server.
     */
    public Radio original() {
        Radio radio = new Radio();
        radio.radio_id = orEmpty(radio_id);
        radio.radio_name = orEmpty(radio_name);
        radio.radio_image = orEmpty(radio_image);
        radio.radio_url = orEmpty(radio_url);
        radio.radio_type = orEmpty(radio_type);
        radio.view_count = orEmpty(view_count);
        radio.category_name = orEmpty(category_name);
        return radio;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
