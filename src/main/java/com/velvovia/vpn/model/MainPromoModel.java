/*
 * Gson-mapped wrapper whose "all" JSON array becomes the list of PromoItemModel entries returned
 * by getAll.
 */
package com.velvovia.vpn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MainPromoModel {

    @SerializedName("all")
    private List<PromoItemModel> all;

    public List<PromoItemModel> getAll() {
        return all;
    }
}
