/*
 * Plan tiers, each carrying the lowercase string held in value.
 */
package co.mellevel.lib.model;

public enum PlanType {
    FREE("free"),
    VIP("vip"),
    CUSTOM("custom"),
    UNIFIED("unified");

    public final String value;

    PlanType(String value) {
        this.value = value;
    }
}
