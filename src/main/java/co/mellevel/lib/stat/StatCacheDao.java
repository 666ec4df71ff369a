/*
 * Declares reading a batch of cached stat events, and inserting and deleting events in batches.
 */
package co.mellevel.lib.stat;

import java.util.List;

public interface StatCacheDao {

    List<StatCache> getCachedEvents(int size);

    void insertAll(StatCache... events);

    void deleteAll(StatCache... events);
}
