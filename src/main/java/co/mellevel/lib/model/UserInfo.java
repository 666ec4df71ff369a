/*
 * Gson-mapped user record whose VIP state comes from comparing the VipInfo expiry with the request
 * time stored beside it.
 */
package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    @SerializedName("user_id")
    public int userId = 0;
    @SerializedName("user_token")
    public String userToken = "";
    @SerializedName("vip_info")
    private VipInfo vipInfo;
    @SerializedName("activate_at")
    public String activateAt = "";

    public UserInfo() {
        // vipInfo starts non-null, so isVip can run before any VipInfo has been set.
        vipInfo = new VipInfo();
    }

    public boolean isVip() {
        // 48 × 3600 × 1000 = 172,800,000 ms, which fits in an int before it is widened by the long
        // addition; both times are therefore treated as milliseconds.
        if (vipInfo.isAutoRenewing()) {
            // 2 days of tolerance for auto-renewing subscriptions
            return vipInfo.getExpireTime() + 48 * 3600 * 1000 > vipInfo.getRequestTime();
        }
        return vipInfo.getExpireTime() > vipInfo.getRequestTime();
    }

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }
}
