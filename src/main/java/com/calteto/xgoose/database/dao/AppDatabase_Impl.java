/*
 * Room database implementation backed by a single `radio` table. createOpenHelper wires a
 * RoomOpenHelper delegate that creates, drops, validates and opens that table, and passes the same
 * hash that createAllTables writes into room_master_table, so Room can check the file's schema
 * against this code. The invalidation tracker watches only `radio`. clearAllTables empties it
 * outside the main thread, and get hands out one shared DAO_Impl bound to this database.
 */
package com.calteto.xgoose.database.dao;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {

    // Volatile so the double-checked initialisation in get publishes a fully built DAO_Impl to
    // other threads.
    private volatile DAO _dAO;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // The 3 is the schema version. The open helper compares it with the on-disk version to
        // decide between creating, migrating or just opening.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {

            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `radio` (`radio_id` TEXT NOT NULL, `radio_name` TEXT, `radio_image` TEXT, `radio_url` TEXT, `radio_type` TEXT, `view_count` TEXT, `category_name` TEXT, `saved_date` INTEGER NOT NULL, PRIMARY KEY(`radio_id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash that is checked on later opens. It must match the
                // hash passed to RoomOpenHelper below, or the schema is treated as changed.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bc42f8f1cc9aea1043643c78b20af3f8')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Runs on destructive migration. The table is dropped first, then registered
                // callbacks are told, so they see the database already emptied.
                db.execSQL("DROP TABLE IF EXISTS `radio`");
                final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // mDatabase and the invalidation tracker are set before user callbacks run, so a
                // callback that queries or observes in onOpen finds the tracker ready.
                AppDatabase_Impl.this.mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = AppDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Clears FTS sync triggers before migrations run. No FTS table is declared here,
                // so this has no table-specific effect.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(
                    @NonNull final SupportSQLiteDatabase db) {
                // Rebuilds the expected `radio` schema from the entity definition. Each Column
                // takes name, type, NOT NULL flag, primary-key position (0 means not part of the
                // key) and default value. Only radio_id (position 1) and saved_date are NOT NULL.
                final HashMap<String, TableInfo.Column> _columnsRadio = new HashMap<String, TableInfo.Column>(8);
                _columnsRadio.put("radio_id", new TableInfo.Column("radio_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRadio.put("radio_name", new TableInfo.Column("radio_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRadio.put("radio_image", new TableInfo.Column("radio_image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRadio.put("radio_url", new TableInfo.Column("radio_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRadio.put("radio_type", new TableInfo.Column("radio_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRadio.put("view_count", new TableInfo.Column("view_count", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRadio.put("category_name", new TableInfo.Column("category_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsRadio.put("saved_date", new TableInfo.Column("saved_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRadio = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRadio = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRadio = new TableInfo("radio", _columnsRadio, _foreignKeysRadio, _indicesRadio);
                // Reads the live table definition. Any difference in columns, types, nullability,
                // key, foreign keys or indices makes equals fail.
                final TableInfo _existingRadio = TableInfo.read(db, "radio");
                if (!_infoRadio.equals(_existingRadio)) {
                    // A failed result carries both expected and found schemas in the message, so a
                    // mismatch such as a missing saved_date column shows up side by side.
                    return new RoomOpenHelper.ValidationResult(false, "radio(com.calteto.xgoose.database.dao.RadioEntity).\n"
                            + " Expected:\n" + _infoRadio + "\n"
                            + " Found:\n" + _existingRadio);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "bc42f8f1cc9aea1043643c78b20af3f8", "cb91ea3143efaa083355469b3b14b6d8");
        // The SQLite file name comes from the configuration, and the factory supplied there builds
        // the actual helper, so the storage backend is chosen by whoever built config.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // No shadow or view tables exist, so only writes to `radio` notify observers.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "radio");
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, since the delete, checkpoint and VACUUM below are
        // blocking disk work.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // The delete is done inside a transaction, so a failure rolls back and leaves the rows
            // intact.
            _db.execSQL("DELETE FROM `radio`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after endTransaction, in finally, so it happens even if the delete failed. A
            // full WAL checkpoint moves pending pages into the main file before compaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when an outer
            // transaction is still open on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Lists the converters DAO_Impl needs, so Room can check that each one was supplied when
        // the database was built.
        _typeConvertersMap.put(DAO.class, DAO_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        // No auto-migration specs or auto-migrations are declared. Version changes rely on
        // migrations added when the database is built, or on destructive fallback.
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public DAO get() {
        // A fast path without locking once the DAO exists. The second null check under the lock
        // stops two threads from each creating a DAO_Impl.
        if (_dAO != null) {
            return _dAO;
        } else {
            synchronized(this) {
                if(_dAO == null) {
                    _dAO = new DAO_Impl(this);
                }
                return _dAO;
            }
        }
    }
}
