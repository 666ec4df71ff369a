/*
 * Gson-mapped promo entry: each field is filled from the JSON key named in its @SerializedName,
 * and the getters expose them read-only. When a key is absent, Gson leaves the field at its
 * default, so the strings stay null and landingPage stays false.
 */
package com.velvovia.vpn.model;

import com.google.gson.annotations.SerializedName;

public class PromoItemModel {

    @SerializedName("pkg_name")
    private String pkgName;
    @SerializedName("app_url")
    private String appUrl;
    @SerializedName("icon_url")
    private String iconUrl;
    @SerializedName("name")
    private String name;
    @SerializedName("landing_page")
    private boolean landingPage;

    public String getPkgName() {
        return pkgName;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getName() {
        return name;
    }

    public boolean hasLandingPage() {
        return landingPage;
    }
}
