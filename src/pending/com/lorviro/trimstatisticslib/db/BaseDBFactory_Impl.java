/*
 * Manages a database holding one table, statisticCache, whose rows are keyed by an integer
 * time_index and carry optional data_json text. createOpenHelper gives the configured open-helper
 * factory a delegate that creates, drops and validates that table. clearAllTables empties the
 * table and compacts the file, and getStatisticDao lazily builds one DAO bound to this instance.
 */
package com.lorviro.trimstatisticslib.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DatabaseConfiguration;
import unnamed.InvalidationTracker;
import unnamed.Migration;
import unnamed.RoomOpenDelegate;
import unnamed.RoomOpenHelperUtil;
import unnamed.StatisticDao;
import unnamed.StatisticDao_Impl;
import unnamed.SupportDatabase;
import unnamed.SupportOpenHelper;
import unnamed.TableInfo;
import unnamed.ThrowUtil;

public final class BaseDBFactory_Impl extends BaseDBFactory {
    /**
     * Volatile so that the double-checked lock in getStatisticDao publishes a fully built DAO to
     * other threads.
     */
    public volatile StatisticDao _statisticDao;

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        SupportDatabase database = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs inside a transaction, and endTransaction commits it only after
            // setTransactionSuccessful has been called; otherwise it rolls back.
            super.beginTransaction();
            database.execSql("DELETE FROM `statisticCache`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint query is closed at once because it runs only to copy write-ahead-log
            // pages back into the main file before VACUUM.
            database.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside an open transaction, so it is skipped while a caller's
            // outer transaction is still active.
            if (!database.inTransaction()) {
                database.execSql("VACUUM");
            }
        }
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // Watches only statisticCache; the two empty maps register no further entries.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "statisticCache");
    }

    @Override
    public SupportOpenHelper createOpenHelper(DatabaseConfiguration config) {
        RoomOpenDelegate roomOpenDelegate = new RoomOpenDelegate(config, new RoomOpenDelegate.Delegate(1) {
            @Override
            public void createAllTables(SupportDatabase _db) {
                // IF NOT EXISTS and INSERT OR REPLACE make repeat runs harmless; the stored
                // identity string matches the first string passed to the delegate constructor.
                _db.execSql("CREATE TABLE IF NOT EXISTS `statisticCache` (`time_index` INTEGER NOT NULL, `data_json` TEXT, PRIMARY KEY(`time_index`))");
                _db.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '208ee3fac7ef32abb8c39f8b16740cf1')");
            }

            @Override
            public void dropAllTables(SupportDatabase _db) {
                _db.execSql("DROP TABLE IF EXISTS `statisticCache`");
                // Fails as soon as any callback is registered
                if (mCallbacks != null && mCallbacks.size() > 0) {
                    ThrowUtil.check(mCallbacks.get(0));
                    throw null;
                }
            }

            @Override
            public void onCreate(SupportDatabase _db) {
                if (mCallbacks != null && mCallbacks.size() > 0) {
                    ThrowUtil.check(mCallbacks.get(0));
                    throw null;
                }
            }

            @Override
            public void onOpen(SupportDatabase _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null && mCallbacks.size() > 0) {
                    ThrowUtil.check(mCallbacks.get(0));
                    throw null;
                }
            }

            @Override
            public void onPostMigrate(SupportDatabase _db) {
            }

            @Override
            public void onPreMigrate(SupportDatabase _db) {
                RoomOpenHelperUtil.prepareForMigration(_db);
            }

            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(SupportDatabase db) {
                // The expected schema marks time_index INTEGER as true and data_json TEXT as
                // false, matching the NOT NULL in the CREATE statement, with no foreign keys or
                // indices.
                HashMap<String, TableInfo.Column> hashMap = new HashMap<>(2);
                hashMap.put("time_index", new TableInfo.Column("time_index", "INTEGER", true, 1, null, 1));
                hashMap.put("data_json", new TableInfo.Column("data_json", "TEXT", false, 0, null, 1));
                TableInfo tableInfo = new TableInfo("statisticCache", hashMap, new HashSet(0), new HashSet(0));
                TableInfo foundTableInfo = TableInfo.read(db, "statisticCache");
                // Any mismatch with the table read from disk fails validation, with a message
                // listing the expected and found layouts; an equal table passes with no message.
                return !tableInfo.equals(foundTableInfo) ? new RoomOpenDelegate.ValidationResult(false, "statisticCache(com.lorviro.trimstatisticslib.db.entity.StatisticCacheEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + foundTableInfo) : new RoomOpenDelegate.ValidationResult(true, null);
            }
        }, "208ee3fac7ef32abb8c39f8b16740cf1", "090999828ba1ded143588f860f8f8562");
        SupportOpenHelper.Configuration configuration = SupportOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(roomOpenDelegate)
                .build();
        return config.openHelperFactory.create(configuration);
    }

    @Override
    public StatisticDao getStatisticDao() {
        // This fast path skips locking once the DAO exists, and the second null check inside the
        // lock stops two threads from each building one.
        if (this._statisticDao != null) {
            return this._statisticDao;
        }
        synchronized (this) {
            if (this._statisticDao == null) {
                this._statisticDao = new StatisticDao_Impl(this);
            }
        }
        return this._statisticDao;
    }

    @Override
    public List getAutoMigrations(Map autoMigrationSpecs) {
        // No automatic migrations are declared, and the next method requires no specs for them.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public Map getRequiredTypeConverters() {
        HashMap map = new HashMap();
        map.put(StatisticDao.class, StatisticDao_Impl.getRequiredConverters());
        return map;
    }
}
