/*
 * Stores StatCache events in the stat_cache table of the RoomDatabase passed to the constructor.
 * The constructor builds one insertion adapter and one deletion adapter, and each pairs a SQL
 * statement with a bind step that copies StatCache fields into its placeholders. insertAll and
 * deleteAll run their adapter over the whole batch inside one transaction. getCachedEvents builds
 * new StatCache objects from up to the requested number of rows.
 */
package co.mellevel.lib.stat;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class StatCacheDaoImpl implements StatCacheDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfStatCache;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfStatCache;

    public StatCacheDaoImpl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfStatCache = new EntityInsertionAdapter<StatCache>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, StatCache value) {
                // The insert query wraps this in nullif(?, 0), so an event whose id is still 0 is
                // written with a NULL id rather than 0.
                statement.bindLong(1, value.id);
                // A null event id or value is stored as SQL NULL.
                if (value.eventId == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.eventId);
                }
                if (value.eventValue == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.eventValue);
                }
            }

            @Override
            public String createQuery() {
                // OR IGNORE skips, without an error, any row that would break a constraint of the
                // table, so the rest of the batch is still inserted.
                return "INSERT OR IGNORE INTO `stat_cache`(`id`,`event_id`,`event_value`) VALUES (nullif(?, 0),?,?)";
            }
        };
        this.__deletionAdapterOfStatCache = new EntityDeletionOrUpdateAdapter<StatCache>(database) {
            @Override
            public String createQuery() {
                // Rows are matched only by id, so events passed to deleteAll need the ids that
                // getCachedEvents read back.
                return "DELETE FROM `stat_cache` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, StatCache value) {
                statement.bindLong(1, value.id);
            }
        };
    }

    @Override
    public void insertAll(StatCache... events) {
        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every row of this call.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfStatCache.insert(events);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteAll(StatCache... events) {
        this.__db.beginTransaction();
        try {
            // Binds and runs the delete statement once for each event in the array.
            this.__deletionAdapterOfStatCache.handleMultiple(events);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public List<StatCache> getCachedEvents(int size) {
        // There is no ORDER BY, so SQLite decides which rows come back when more than size exist.
        // A caller that deletes what it read still empties the table over repeated calls.
        RoomSQLiteQuery roomQuery = RoomSQLiteQuery.acquire("SELECT * FROM stat_cache LIMIT ?", 1);
        roomQuery.bindLong(1, size);
        Cursor query = this.__db.query(roomQuery);
        try {
            int idIndex = query.getColumnIndexOrThrow("id");
            int eventIdIndex = query.getColumnIndexOrThrow("event_id");
            int eventValueIndex = query.getColumnIndexOrThrow("event_value");
            List<StatCache> arrayList = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                StatCache event = new StatCache();
                event.id = query.getLong(idIndex);
                event.eventId = query.getString(eventIdIndex);
                event.eventValue = query.getString(eventValueIndex);
                arrayList.add(event);
            }
            return arrayList;
        } finally {
            // The cursor is closed and the query released even when getColumnIndexOrThrow throws
            // for a missing column.
            query.close();
            roomQuery.release();
        }
    }
}
