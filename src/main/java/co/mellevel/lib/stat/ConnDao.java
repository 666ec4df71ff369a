package co.mellevel.lib.stat;

import java.util.List;

/**
 * Data access for the conns table, keyed by server ip.
 */
public interface ConnDao {

    void insert(Conn... conn);

    void delete(Conn... conn);

    List<Conn> getAll();

    Conn getByServerIp(String ip);
}
