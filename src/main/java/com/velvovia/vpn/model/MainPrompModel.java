package com.velvovia.vpn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-mapped wrapper; getAll returns null when the "all" key is absent from the JSON.
 */
public class MainPrompModel {

    @SerializedName("all")
    private List<PrompItemModel> all;

    public List<PrompItemModel> getAll() {
        return all;
    }
}
