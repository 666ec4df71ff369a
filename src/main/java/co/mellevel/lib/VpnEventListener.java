package co.mellevel.lib;

import android.content.Intent;

import co.mellevel.lib.model.ServerNode;

/**
 * Callbacks for VPN lifecycle, server choice and status; the boolean onMessage result is decided
 * by the implementation.
 */
public interface VpnEventListener {
    void onConnectPreparing();
    void onStatus(int status, String msg);
    void onBroadcast(Intent intent);
    void onServerSelected(ServerNode server);
    long getLatency(ServerNode server);
    void onStop();
    boolean onMessage(int status, String msg);
    void onServerChanged(ServerNode server);
    void onServerFailed(ServerNode server);
    boolean isCurrentServer(ServerNode server);
}
