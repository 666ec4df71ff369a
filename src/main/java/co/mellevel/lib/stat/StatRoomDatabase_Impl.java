/*
 * Implements StatRoomDatabase for Room by supplying the schema, the checks run when the database
 * opens, and the DAO instances. createOpenHelper wraps a delegate for schema version 3 in the
 * SQLite helper taken from the configuration. The delegate creates both tables in a new database
 * and, after a migration, compares each table with the expected layout. The DAOs are created
 * lazily, one each per database, and share this object, whose invalidation tracker watches
 * stat_cache and conns.
 */
package co.mellevel.lib.stat;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class StatRoomDatabase_Impl extends StatRoomDatabase {

    private volatile StatCacheDao statDao;
    private volatile ConnDao connDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        final RoomOpenHelper _openHelper = new RoomOpenHelper(config,
                new RoomOpenHelper.Delegate(3) {
                    @Override
                    public void createAllTables(SupportSQLiteDatabase _db) {
                        // These tables must keep the same shape that validateMigration expects and
                        // that MIGRATION_2_3 builds, because both paths have to yield the same
                        // conns table.
                        _db.execSQL("CREATE TABLE IF NOT EXISTS `stat_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` TEXT, `event_value` TEXT)");
                        _db.execSQL("CREATE TABLE IF NOT EXISTS `conns` (`server_ip` TEXT NOT NULL, `score` INTEGER NOT NULL, `server_attribute` TEXT, `conn_times` INTEGER NOT NULL, `is_changed` INTEGER NOT NULL, PRIMARY KEY(`server_ip`))");
                        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // The string written here is the same one passed to RoomOpenHelper below;
                        // Room compares the stored value with it when it opens the database.
                        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1acd8e4b91254d95496d3d9ed81e1bf0\")");
                    }

                    @Override
                    public void dropAllTables(SupportSQLiteDatabase _db) {
                        // Drops only the two data tables and leaves room_master_table in place.
                        _db.execSQL("DROP TABLE IF EXISTS `stat_cache`");
                        _db.execSQL("DROP TABLE IF EXISTS `conns`");
                    }

                    @Override
                    protected void onCreate(SupportSQLiteDatabase db) {
                        if (mCallbacks != null) {
                            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                                mCallbacks.get(_i).onCreate(db);
                            }
                        }
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase _db) {
                        // mDatabase and the invalidation tracker are set before any registered
                        // callback runs, so the callbacks already see a usable database.
                        StatRoomDatabase_Impl.this.mDatabase = _db;
                        StatRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
                        if (mCallbacks != null) {
                            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                                mCallbacks.get(_i).onOpen(_db);
                            }
                        }
                    }

                    @Override
                    protected void validateMigration(SupportSQLiteDatabase _db) {
                        final HashMap<String, TableInfo.Column> _columnsstat_cache = new HashMap<String, TableInfo.Column>(3);
                        // Each TableInfo.Column gives the name, the type, a not-null flag and the
                        // primary-key position, where 0 means not part of the key; id is the only
                        // key column, at position 1.
                        _columnsstat_cache.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                        _columnsstat_cache.put("event_id", new TableInfo.Column("event_id", "TEXT", false, 0));
                        _columnsstat_cache.put("event_value", new TableInfo.Column("event_value", "TEXT", false, 0));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysstat_cache = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesstat_cache = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infostat_cache = new TableInfo("stat_cache", _columnsstat_cache, _foreignKeysstat_cache, _indicesstat_cache);
                        final TableInfo _existingstat_cache = TableInfo.read(_db, "stat_cache");
                        // A mismatch throws IllegalStateException showing the expected and found
                        // layouts, which stops the open instead of running against a wrong schema.
                        if (!_infostat_cache.equals(_existingstat_cache)) {
                            throw new IllegalStateException("Migration didn't properly handle stat_cache(co.mellevel.lib.stat.StatItem).\n"
                                    + " Expected:\n" + _infostat_cache + "\n"
                                    + " Found:\n" + _existingstat_cache);
                        }
                        final HashMap<String, TableInfo.Column> _columnsconns = new HashMap<String, TableInfo.Column>(5);
                        // The same check for conns: server_ip is the only key column and
                        // server_attribute the only nullable one.
                        _columnsconns.put("server_ip", new TableInfo.Column("server_ip", "TEXT", true, 1));
                        _columnsconns.put("score", new TableInfo.Column("score", "INTEGER", true, 0));
                        _columnsconns.put("server_attribute", new TableInfo.Column("server_attribute", "TEXT", false, 0));
                        _columnsconns.put("conn_times", new TableInfo.Column("conn_times", "INTEGER", true, 0));
                        _columnsconns.put("is_changed", new TableInfo.Column("is_changed", "INTEGER", true, 0));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysconns = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesconns = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoconns = new TableInfo("conns", _columnsconns, _foreignKeysconns, _indicesconns);
                        final TableInfo _existingconns = TableInfo.read(_db, "conns");
                        if (!_infoconns.equals(_existingconns)) {
                            throw new IllegalStateException("Migration didn't properly handle conns(co.mellevel.lib.stat.Conn).\n"
                                    + " Expected:\n" + _infoconns + "\n"
                                    + " Found:\n" + _existingconns);
                        }
                    }
                }, "1acd8e4b91254d95496d3d9ed81e1bf0", "21515ecfd951ae0a10a59cb695f452d7");
        // The helper comes from the configuration's factory with this delegate as its callback, so
        // creation, migration and validation run when the helper opens the database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(_openHelper)
                .build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Changes to either table are tracked so that Room can notify observers of queries on
        // them.
        return new InvalidationTracker(this, "stat_cache", "conns");
    }

    @Override
    public StatCacheDao getStatDao() {
        // Double-checked locking: the volatile field is read without the lock on the fast path,
        // and the lock is taken only while the field is still null, so at most one
        // StatCacheDaoImpl is created.
        if (statDao != null) {
            return statDao;
        } else {
            synchronized(this) {
                if(statDao == null) {
                    statDao = new StatCacheDaoImpl(this);
                }
                return statDao;
            }
        }
    }

    @Override
    public ConnDao getConnDao() {
        // Same pattern as getStatDao, giving one ConnDaoImpl per database.
        if (connDao != null) {
            return connDao;
        } else {
            synchronized(this) {
                if(connDao == null) {
                    connDao = new ConnDaoImpl(this);
                }
                return connDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // Both deletes commit together or roll back together.
            _db.execSQL("DELETE FROM `stat_cache`");
            _db.execSQL("DELETE FROM `conns`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // This cleanup runs even if a delete fails: a full WAL checkpoint, then VACUUM only
            // when no outer transaction is still open, since SQLite refuses VACUUM inside a
            // transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
