/*
 * Port made from a host, protocol and port number, with no key set.
 */
package co.mellevel.lib.model;

public class HostPort extends Port {

    public HostPort(String host, String proto, int port) {
        this.host = host;
        this.proto = proto;
        this.port = port;
    }
}
