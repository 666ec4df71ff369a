/*
 * Implements ConnDao with Room for the conns table. The constructor builds two reusable statement
 * adapters, one that inserts or replaces a full Conn and one that deletes by server_ip. insert and
 * delete run them inside a transaction, while the two queries read rows through a cursor and map
 * the columns onto new Conn objects. The column names used here must match the conns schema in
 * StatRoomDatabase_Impl and its migration.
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

public class ConnDaoImpl implements ConnDao {
    private final RoomDatabase roomDatabase;
    private final EntityInsertionAdapter insertionAdapter;
    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    public ConnDaoImpl(RoomDatabase roomDatabase) {
        this.roomDatabase = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter<Conn>(roomDatabase) {
            @Override
            public String createQuery() {
                // server_ip is the primary key, so OR REPLACE makes an insert for an existing IP
                // overwrite that row instead of failing.
                return "INSERT OR REPLACE INTO `conns`(`server_ip`,`score`,`server_attribute`,`conn_times`,`is_changed`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conn value) {
                // Bind positions start at 1 and follow the column list: 1 server_ip, 2 score, 3
                // server_attribute, 4 conn_times, 5 is_changed.
                if (value.serverIp == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.serverIp);
                }
                stmt.bindLong(2, (long)value.score);
                if (value.serverAttribute == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.serverAttribute);
                }
                stmt.bindLong(4, (long)value.connTimes);
                // SQLite has no boolean type, so the flag is stored as 1 or 0, and both queries
                // read any non-zero value back as true.
                stmt.bindLong(5, value.isChanged ? 1L : 0L);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Conn>(roomDatabase) {
            @Override
            public String createQuery() {
                // Only the IP identifies the row, so the other fields of the passed Conn play no
                // part in a delete.
                return "DELETE FROM `conns` WHERE `server_ip` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conn value) {
                if (value.serverIp == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.serverIp);
                }
            }
        };
    }

    @Override
    public void insert(Conn... conn) {
        // All rows of one call share a transaction: if the adapter throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row of that
        // call.
        roomDatabase.beginTransaction();
        try {
            insertionAdapter.insert((Object[]) conn);
            roomDatabase.setTransactionSuccessful();
        } finally {
            roomDatabase.endTransaction();
        }
    }

    @Override
    public void delete(Conn... conn) {
        roomDatabase.beginTransaction();
        try {
            deletionAdapter.handleMultiple((Object[])conn);
            roomDatabase.setTransactionSuccessful();
        } finally {
            roomDatabase.endTransaction();
        }
    }

    @Override
    public List<Conn> getAll() {
        final String _sql = "SELECT * FROM conns";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = roomDatabase.query(_statement);
        try {
            // Column indexes are looked up once before the loop; getColumnIndexOrThrow throws if
            // the table lacks a column, for example when the schema does not match.
            final int _cursorIndexOfServerIP = _cursor.getColumnIndexOrThrow("server_ip");
            final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("score");
            final int _cursorIndexOfServerAttribute = _cursor.getColumnIndexOrThrow("server_attribute");
            final int _cursorIndexOfConnTimes = _cursor.getColumnIndexOrThrow("conn_times");
            final int _cursorIndexOfIsChanged = _cursor.getColumnIndexOrThrow("is_changed");
            // An empty table gives an empty list, never null.
            final List<Conn> _result = new ArrayList<Conn>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Conn _item;
                _item = new Conn();
                _item.serverIp = _cursor.getString(_cursorIndexOfServerIP);
                _item.score = _cursor.getInt(_cursorIndexOfScore);
                _item.serverAttribute = _cursor.getString(_cursorIndexOfServerAttribute);
                _item.connTimes = _cursor.getInt(_cursorIndexOfConnTimes);
                _item.isChanged = _cursor.getInt(_cursorIndexOfIsChanged) != 0;
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even when mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Conn getByServerIp(String ip) {
        // IS rather than = lets a null argument bind without error; since server_ip is NOT NULL, a
        // null argument matches no row and the method returns null.
        final String _sql = "SELECT * FROM conns WHERE server_ip IS ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (ip == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, ip);
        }
        final Cursor _cursor = roomDatabase.query(_statement);
        try {
            final int _cursorIndexOfServerIP = _cursor.getColumnIndexOrThrow("server_ip");
            final int _cursorIndexOfScore = _cursor.getColumnIndexOrThrow("score");
            final int _cursorIndexOfServerAttribute = _cursor.getColumnIndexOrThrow("server_attribute");
            final int _cursorIndexOfConnTimes = _cursor.getColumnIndexOrThrow("conn_times");
            final int _cursorIndexOfIsChanged = _cursor.getColumnIndexOrThrow("is_changed");
            final Conn _result;
            // Only the first row is read; the primary key on server_ip allows at most one match,
            // and no match returns null.
            if(_cursor.moveToFirst()) {
                _result = new Conn();
                _result.serverIp = _cursor.getString(_cursorIndexOfServerIP);
                _result.score = _cursor.getInt(_cursorIndexOfScore);
                _result.serverAttribute = _cursor.getString(_cursorIndexOfServerAttribute);
                _result.connTimes = _cursor.getInt(_cursorIndexOfConnTimes);
                _result.isChanged = _cursor.getInt(_cursorIndexOfIsChanged) != 0;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
