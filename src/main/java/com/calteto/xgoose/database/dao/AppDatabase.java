/*
 * The favourites database. One instance per process; queries may run on the main thread (the
 * favourites page reads the list while it builds its view), and a schema from an older version is
 * dropped and recreated rather than migrated. Room finds AppDatabase_Impl by its name.
 */
package com.calteto.xgoose.database.dao;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = RadioEntity.class, version = 3, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DB_NAME = "xgoose_favorites.db";

    private static volatile AppDatabase instance;

    public abstract DAO get();

    public static AppDatabase getDb(Context context) {
        AppDatabase db = instance;
        if (db == null) {
            synchronized (AppDatabase.class) {
                db = instance;
                if (db == null) {
                    db = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DB_NAME)
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .build();
                    instance = db;
                }
            }
        }
        return db;
    }
}
