/*
 * Port made from a connection key plus host, protocol and port number, with delay starting at -1.
 */
package co.mellevel.lib.model;

public class KeyedPort extends Port {

    public KeyedPort(String key, String host, String proto, int port) {
        this.key = key;
        this.host = host;
        this.proto = proto;
        this.port = port;
    }
}
