/*
 * Opens and checks the database behind AppDatabase through Room. createOpenHelper wraps a
 * RoomOpenHelper delegate whose callbacks do several jobs: they create the status table and Room's
 * master table on a new file, drop the table on a destructive migration, record the open database
 * and start invalidation tracking on open, and compare the live table with the expected columns.
 * The invalidation tracker watches the one table "status". clearAllTables empties it inside a
 * transaction. statusDao hands every caller the same StatusDao_Impl, built on first use.
 */
package com.wa.status.saver.videodownload.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What Room's processor generates for AppDatabase: creates and checks table status, and hands
 * out one StatusDao_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // Volatile so that the unlocked read in statusDao sees a fully built instance when another
    // thread wrote it under the lock.
    private volatile StatusDao _statusDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // The 1 is the schema version; the two equal strings at the end are the identity hash and
        // legacy hash that RoomOpenHelper compares with the one stored in room_master_table.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Only id is NOT NULL besides block; path and album may hold null, and the boolean
                // block is kept as INTEGER 0 or 1.
                db.execSQL("CREATE TABLE IF NOT EXISTS `status` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `album` TEXT, `block` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The stored hash must equal the one given to RoomOpenHelper, or a later open of
                // this file is treated as a schema mismatch.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4e8b5230bfe300827e133a778c439914')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `status`");
                // The callbacks are those registered when the database was built, and the field is
                // null when none were added; each is told of the destructive migration after the
                // table is gone.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // Set before the tracker and the callbacks run, since both work through this open
                // database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // Each column's name, type, NOT NULL flag, primary-key position (1 for id, 0
                // elsewhere) and no default; these must mirror the CREATE statement above or every
                // open fails validation.
                final HashMap<String, TableInfo.Column> _columnsStatus = new HashMap<String, TableInfo.Column>(4);
                _columnsStatus.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsStatus.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsStatus.put("album", new TableInfo.Column("album", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsStatus.put("block", new TableInfo.Column("block", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysStatus = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesStatus = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoStatus = new TableInfo("status", _columnsStatus, _foreignKeysStatus, _indicesStatus);
                // Reads the shape that the file actually holds, to compare against the expected
                // one.
                final TableInfo _existingStatus = TableInfo.read(db, "status");
                // A table that differs from the entity fails the open instead of being used.
                if (!_infoStatus.equals(_existingStatus)) {
                    // Both shapes go into the message so a mismatch can be read off the failure.
                    return new RoomOpenHelper.ValidationResult(false, "status(com.wa.status.saver.videodownload.data.Status).\n"
                            + " Expected:\n" + _infoStatus + "\n"
                            + " Found:\n" + _existingStatus);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "4e8b5230bfe300827e133a778c439914", "4e8b5230bfe300827e133a778c439914");
        // The file name comes from config.name, and the factory in config decides which SQLite
        // implementation opens it.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // No full-text shadow tables and no views exist, so both maps stay empty.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "status");
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread, since the delete, checkpoint and VACUUM all block on
        // disk.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // endTransaction in the finally block runs even if the DELETE throws. The WAL
            // checkpoint then pushes the change into the main file. VACUUM cannot run inside a
            // transaction, so it is skipped while an outer transaction is still open.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `status`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public StatusDao statusDao() {
        // The first call builds the DAO under the lock and later calls return it without locking;
        // the second null check stops two racing threads from each building one.
        if (_statusDao != null) {
            return _statusDao;
        } else {
            synchronized (this) {
                if (_statusDao == null) {
                    _statusDao = new StatusDao_Impl(this);
                }
                return _statusDao;
            }
        }
    }
}
