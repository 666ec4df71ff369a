package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.model.ServerNode;

/**
 * Callbacks for VPN lifecycle, server choice and status; the boolean onRetryPort and onRetryServer
 * results, decided by the implementation, say whether a failed connect is retried there.
 */
public interface VpnEventListener {
    void onConnectPreparing();
    void onStatus(int status, String msg);
    void onBroadcast(Intent intent);
    void onServerSelected(ServerNode server);
    long getLatency(ServerNode server);
    void onStop();
    boolean onRetryPort(int port, String proto);
    void onServerChanged(ServerNode server);
    void onServerFailed(ServerNode server);
    boolean onRetryServer(ServerNode server);
}
