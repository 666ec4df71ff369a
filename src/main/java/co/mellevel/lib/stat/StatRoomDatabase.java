/*
 * Declares the Room database that holds the stat cache and conns tables and keeps one process-wide
 * instance of it. initialize builds that instance from the application context and registers the
 * migrations from version 1 to 3. getInstance calls initialize every time, so any caller can
 * trigger the build.
 */
package co.mellevel.lib.stat;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;

public abstract class StatRoomDatabase extends RoomDatabase {

    public abstract StatCacheDao getStatDao();
    public abstract ConnDao getConnDao();

    private static StatRoomDatabase instance;

    public static synchronized void initialize(Context context) {
        // A null context or an existing instance makes this do nothing. If build throws, the error
        // goes to Crashlytics and instance stays null, so getInstance returns null and the next
        // call tries again.
        if (instance == null && context != null) {
            try {
                instance = Room.databaseBuilder(context.getApplicationContext(),
                        StatRoomDatabase.class, "stat_cache_db")
                        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                        .allowMainThreadQueries()
                        .build();
            } catch (Exception e) {
                Crashlytics.logException(e);
                instance = null;
            }
        }
    }

    public static StatRoomDatabase getInstance(Context context) {
        initialize(context);
        return instance;
    }

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Version 2 adds a conn table keyed on the pair server_ip and port.
            database.execSQL("CREATE TABLE IF NOT EXISTS 'conn' " +
                    "('server_ip' TEXT NOT NULL, " +
                    "'port' INTEGER NOT NULL, " +
                    "'protocol' TEXT, " +
                    "'score' INTEGER NOT NULL, " +
                    "'server_area' TEXT, " +
                    "'conn_times' INTEGER NOT NULL, " +
                    "'is_changed' INTEGER NOT NULL, " +
                    "PRIMARY KEY('server_ip', 'port'))");
            database.execSQL("CREATE UNIQUE INDEX 'index_conn_server_ip_port' ON 'conn' ('server_ip', 'port')");
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            // Version 3 drops conn together with its rows and creates conns keyed on server_ip
            // alone, so no version-2 connection data carries over; a version-1 database runs both
            // migrations in order.
            database.execSQL("DROP TABLE IF EXISTS 'conn'");
            database.execSQL("CREATE TABLE IF NOT EXISTS 'conns' " +
                    "('server_ip' TEXT NOT NULL, " +
                    "'score' INTEGER NOT NULL, " +
                    "'server_attribute' TEXT, " +
                    "'conn_times' INTEGER NOT NULL, " +
                    "'is_changed' INTEGER NOT NULL, " +
                    "PRIMARY KEY('server_ip'))");
        }
    };
}
