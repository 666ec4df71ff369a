/*
 * Builds the rows for one plan type's server list and binds them into list item views. loadServers
 * groups nodes from the session's server list, or the IPsec list when that protocol is preferred,
 * into buckets keyed by VpnUtils.serverKey. It keeps the first node of each sorted bucket, fills
 * areas with no nodes with placeholder nodes, sorts the result and puts a fastest-server header
 * with weight 2 in front. getItemViewType reports each node's weight, and bindView renders either
 * a header or a server row and highlights the row that matches the current connection. The current
 * server is read once in the constructor, while refresh reloads only the list.
 */
package com.velvovia.vpn.server;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnUtils;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.model.ServerNode;

import com.velvovia.vpn.ui.ActivityUtils;

import free.vpn.proxy.master.vpn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private PlanType serverType;
    /**
     * Indexed directly by node.getDelayLevel() in bindView, so that level must fall in 0 to 4;
     * index 0 is the full-signal icon.
     */
    private Drawable[] signalIcons;
    private List<ServerNode> servers;
    /**
     * Read only in the constructor; refresh does not update it, so the highlight reflects the
     * server at construction time.
     */
    private ServerNode currentServer;

    public ServerListAdapter(Context context, PlanType serverType) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.serverType = serverType;

        signalIcons = new Drawable[5];
        signalIcons[0] = context.getResources().getDrawable(R.drawable.server_signal_full);
        signalIcons[1] = context.getResources().getDrawable(R.drawable.server_signal_1);
        signalIcons[2] = context.getResources().getDrawable(R.drawable.server_signal_2);
        signalIcons[3] = context.getResources().getDrawable(R.drawable.server_signal_3);
        signalIcons[4] = context.getResources().getDrawable(R.drawable.server_signal_4);
        servers = loadServers();
        currentServer = VpnConnectionManager.getInstance(context).getCurrentServer();
    }

    private List<ServerNode> loadServers() {
        Map<String, List<ServerNode>> buckets = new HashMap<>();

        // Seeds empty buckets. Non-CUSTOM lists take keys containing the plan's value, and CUSTOM
        // lists take keys containing neither the FREE nor the VIP value. A seeded bucket that no
        // node fills becomes a placeholder row.
        Set<String> serverAreas = VpnUtils.getServerAreas(context);
        for (String key : serverAreas) {
            if (serverType != PlanType.CUSTOM) {
                if (key.contains(serverType.value)) {
                    buckets.put(key, new ArrayList<ServerNode>());
                }
            } else if (!key.contains(PlanType.FREE.value) && !key.contains(PlanType.VIP.value)) {
                buckets.put(key, new ArrayList<ServerNode>());
            }
        }

        String protocol = VpnConnectionManager.getInstance(context).getPreferredProtocol();
        boolean preferIPsec = TextUtils.equals(protocol, "ipsec");
        // The "ipsec" preference switches the whole source to UserSession.ipsecServerList, not only
        // the protocol of the chosen node.
        List<ServerNode> serverList = preferIPsec ? UserSession.ipsecServerList : UserSession.serverList;
        for (ServerNode node : serverList) {
            // Nodes of other plans are skipped. A node whose key was not seeded gets a new bucket,
            // so real nodes appear even when their area is missing from getServerAreas.
            if (node.plan != serverType) continue;
            String key = VpnUtils.serverKey(node);
            List<ServerNode> items = buckets.get(key);
            if (items == null) items = new ArrayList<>();
            items.add(node);
            buckets.put(key, items);
        }

        for (List<ServerNode> items : buckets.values()) {
            // Sorted by ServerNode's natural ordering; only index 0 of each bucket represents that
            // area in the list.
            Collections.sort(items);
        }

        List<ServerNode> servers = new ArrayList<>();
        Iterator<String> iterator = buckets.keySet().iterator();
        boolean placeholdersOnly = true;
        while (iterator.hasNext()) {
            String key = iterator.next();
            List<ServerNode> items = buckets.get(key);
            // A non-empty bucket clears placeholdersOnly, so a single real node keeps all
            // placeholders visible.
            if (items != null && items.size() > 0) {
                servers.add(items.get(0));
                placeholdersOnly = false;
            } else {
                // Placeholder from the key alone: "A:B" gives a node "A" with area "B", "A:vip"
                // gives node "A" with no area, and a key without a colon is used whole.
                String[] temp = key.split(":");
                ServerNode node;
                if (temp.length > 1) {
                    if (!TextUtils.equals(temp[1], "vip")) {
                        node = new ServerNode(temp[0]);
                        node.area = temp[1];
                    } else {
                        node = new ServerNode(temp[0]);
                    }
                } else {
                    node = new ServerNode(key);
                }
                // Placeholders count as preferred, and so get the VIP title, for every plan except
                // FREE.
                node.preferred = serverType != PlanType.FREE;
                node.plan = serverType;
                servers.add(node);
            }
        }

        // When no bucket held a real node, the list is emptied for FREE plans or VIP users; other
        // plans keep their placeholders for non-VIP users.
        if (placeholdersOnly && (serverType == PlanType.FREE || UserSession.isVip())) {
            servers.clear();
        }

        Collections.sort(servers);

        // The header is added after sorting so it stays at position 0, and only when there is at
        // least one row; weight 2 is what marks it in bindView and getItemViewType.
        if (servers.size() != 0) {
            // prepend the "fastest server" entry
            ServerNode header = new ServerNode();
            header.preferred = serverType != PlanType.FREE;
            header.plan = serverType;
            header.weight = 2;
            servers.add(0, header);
        }

        return servers;
    }

    /**
     * Rebuilds from the current session lists; currentServer keeps its constructor value.
     */
    public void refresh() {
        servers = loadServers();
        notifyDataSetChanged();
    }

    public PlanType getServerType() {
        return serverType;
    }

    @Override
    public int getCount() {
        return servers == null ? 0 : servers.size();
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        ServerNode node = servers.get(position);
        return node.weight;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ServerNode node = servers.get(position);
        if (node == null) return null;

        return bindView(node, convertView);
    }

    private View bindView(ServerNode node, View convertView) {
        ViewHolder holder;
        // Inflates and caches the child views on first use; a recycled view reuses the holder
        // stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.activity_network_listitem, null);
            holder.title = (TextView) convertView.findViewById(R.id.textViewServer);
            holder.area = (TextView) convertView.findViewById(R.id.textViewArea);
            holder.signal = (ImageView) convertView.findViewById(R.id.imageViewSignal);
            holder.flag = (ImageView) convertView.findViewById(R.id.imageViewFlag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (node.weight == 2) {
            // Fastest server item
            String fastestStr = context.getString(R.string.fastest_server);

            if (node.preferred) {
                String vipName = "VIP " + fastestStr;
                holder.title.setText(buildVipTitle(vipName));
            } else {
                holder.title.setText(fastestStr);
            }
            holder.flag.setImageResource(R.drawable.flag_default);
            holder.signal.setImageResource(R.drawable.server_signal_4);
            holder.area.setVisibility(View.GONE);
            // The header is highlighted when rotation is on and the manager's server type matches
            // this list, or when the manager is UNIFIED and this list is VIP.
            if (VpnConnectionManager.getInstance(context).isRotateServers() &&
                ((VpnConnectionManager.getInstance(context).getServerType() == serverType) ||
                    (VpnConnectionManager.getInstance(context).getServerType() == PlanType.UNIFIED && serverType == PlanType.VIP))) {
                convertView.setBackgroundResource(R.color.color_gray_light);
            } else {
                convertView.setBackgroundResource(R.drawable.selector_network_item_background);
            }
        } else {
            if (node.preferred) {
                String vipName = "VIP " + node.region;
                holder.title.setText(buildVipTitle(vipName));
            } else {
                holder.title.setText(node.region);
            }
            try {
                // CUSTOM lists look up flags by country code and area, others by country code
                // alone. A failed lookup is ignored and leaves whatever image the view already
                // had.
                if (serverType == PlanType.CUSTOM) {
                    holder.flag.setImageResource(ActivityUtils.flagResIdFor(context, node.countryCode, node.area));
                } else {
                    holder.flag.setImageResource(ActivityUtils.flagResId(context, node.countryCode));
                }
            } catch (Throwable ignore) {}
            if (TextUtils.isEmpty(node.area)) {
                holder.area.setVisibility(View.GONE);
            } else {
                holder.area.setText(node.area);
                holder.area.setVisibility(View.VISIBLE);
            }

            // Preferred rows show the turbo icon when the delay level is above 0 or the user is
            // not VIP; only a VIP user on a level-0 node sees the full icon.
            if (node.preferred) {
                // VIP server
                if (node.getDelayLevel() > 0 || !UserSession.isVip()) {
                    holder.signal.setImageResource(R.drawable.server_signal_turbo);
                } else {
                    holder.signal.setImageResource(R.drawable.server_signal_full);
                }
            } else {
                holder.signal.setImageDrawable(signalIcons[node.getDelayLevel()]);
            }

            // Every branch sets a background, because a recycled view keeps the previous row's
            // one. A row is highlighted only with rotation off, the same server and the same
            // protocol; for a Netflix server, the session tag must also equal the row's area.
            if (!VpnConnectionManager.getInstance(context).isRotateServers() && currentServer != null) {
                if (currentServer.isSameServer(node) && TextUtils.equals(currentServer.protocol, node.protocol)) {
                    if (currentServer.isNetflix()) {
                        String type = VpnConnectionManager.getInstance(context).getSessionTag();
                        if (TextUtils.equals(type, node.area)) {
                            convertView.setBackgroundResource(R.color.color_gray_light);
                        } else {
                            convertView.setBackgroundResource(R.drawable.selector_network_item_background);
                        }
                    } else {
                        convertView.setBackgroundResource(R.color.color_gray_light);
                    }
                } else {
                    convertView.setBackgroundResource(R.drawable.selector_network_item_background);
                }
            } else {
                convertView.setBackgroundResource(R.drawable.selector_network_item_background);
            }
        }

        return convertView;
    }

    private SpannableString buildVipTitle(String vipName) {
        SpannableString builder = new SpannableString(vipName);
        ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.color_vip_yellow));
        // Colors the first three characters, the "VIP" prefix that both callers put in front of
        // the name.
        builder.setSpan(span, 0, 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private static class ViewHolder {
        TextView title;
        TextView area;
        ImageView signal;
        ImageView flag;
    }
}
