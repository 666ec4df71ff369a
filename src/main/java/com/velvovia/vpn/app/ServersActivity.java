package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.mellevel.lib.VpnConnectionManager;
import co.mellevel.lib.cache.UserSession;
import co.mellevel.lib.cache.VpnPrefs;
import co.mellevel.lib.model.PlanType;
import co.mellevel.lib.model.ServerNode;

import com.velvovia.vpn.server.ServerListAdapter;

import free.vpn.proxy.master.vpn.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Server list with one tab per plan. A pick returns RESULT_OK with "vpn_server" (null for the
 * fastest server) and "reset_current_server".
 */
public class ServersActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, AdapterView.OnItemClickListener {
    private ListView listView;
    /**
     * One adapter per tab, in tab order. A tab's position indexes its adapter, so addTab must add
     * both together.
     */
    private List<ServerListAdapter> adapters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.serverTabs);
        addTab(tabLayout, getString(R.string.server_tab_free), PlanType.FREE);
        addTab(tabLayout, getString(R.string.server_tab_vip), PlanType.VIP);
        // The backend names the custom tab; without a name there is none.
        String customTabName = VpnPrefs.getCustomServerTabName(this);
        if (!TextUtils.isEmpty(customTabName)) {
            addTab(tabLayout, customTabName, PlanType.CUSTOM);
        }
        tabLayout.addOnTabSelectedListener(this);

        listView = (ListView) findViewById(R.id.serverListView);
        // Index 0 is the free tab, which is always added, so this list is never empty here.
        listView.setAdapter(adapters.get(0));
        listView.setOnItemClickListener(this);
    }

    private void addTab(TabLayout tabLayout, String title, PlanType planType) {
        tabLayout.addTab(tabLayout.newTab().setText(title));
        // Added right after its tab so adapters stay aligned with tab positions.
        adapters.add(new ServerListAdapter(this, planType));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ServerListAdapter adapter = adapters.get(tab.getPosition());
        // Refreshed on each switch to the tab, so the list shows current data rather than what it
        // held when last shown.
        adapter.refresh();
        listView.setAdapter(adapter);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's adapter is always the selected tab's, so the row belongs to that tab's plan.
        ServerListAdapter adapter = (ServerListAdapter) listView.getAdapter();
        ServerNode node = (ServerNode) adapter.getItem(position);
        // VIP servers are for VIP users; others get the VIP offer instead.
        if (node.preferred && !UserSession.isVip()) {
            startActivity(new Intent(this, VipMainActivity.class).putExtra("from", "server"));
            return;
        }

        // The header row (weight 2) asks for the fastest server of the tab's plan.
        boolean fastest = node.weight == 2;
        VpnConnectionManager manager = VpnConnectionManager.getInstance(this);
        // These are set before finishing, so the caller's connect uses this tab's plan and the
        // row's area.
        manager.setRotateServers(fastest);
        manager.setServerType(adapter.getServerType());
        manager.setSessionTag(node.area);

        Intent data = new Intent();
        // A null server with reset_current_server true tells the caller to drop its current server
        // and take the fastest.
        data.putExtra("vpn_server", fastest ? null : node);
        data.putExtra("reset_current_server", fastest);
        setResult(RESULT_OK, data);
        finish();
    }
}
