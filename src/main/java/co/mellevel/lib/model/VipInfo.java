/*
 * Gson-mapped subscription record: expiry, auto-renew flag, request time and product id.
 * UserInfo.isVip reads it and compares expireTime against requestTime, allowing a 48-hour grace
 * period when the subscription auto-renews.
 */
package co.mellevel.lib.model;

import com.google.gson.annotations.SerializedName;

/**
 * VIP information
 */
public class VipInfo {
    @SerializedName("expire_time")
    private long expireTime;
    /**
     * Gson builds the object through the implicit no-arg constructor, so this stays false when the
     * JSON omits the field.
     */
    @SerializedName("auto_renewing")
    private boolean autoRenewing = false;
    @SerializedName("request_time")
    private long requestTime;
    @SerializedName("product_id")
    private String productId;

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public String getProductId() {
        return productId;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    @Override
    public String toString() {
        // requestTime is left out of this string.
        return "expire_time: " + expireTime + " auto_renewing:" + autoRenewing + " product_id:" + productId;
    }
}
