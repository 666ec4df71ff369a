/*
 * Plain holder for one placement's name, enabled flag and list of ad providers; the list is stored
 * and returned as given.
 */
package co.mellevel.lib.ad.placement;

import co.mellevel.lib.ad.provider.AdProvider;

import java.util.ArrayList;

public class PlacementConfig {
    private String name;
    private boolean enabled;
    /**
     * Null until setAds is called.
     */
    private ArrayList<AdProvider> ads;

    public ArrayList<AdProvider> getAds() {
        return ads;
    }

    public void setAds(ArrayList<AdProvider> ads) {
        this.ads = ads;
    }
    
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String placementName) {
        this.name = placementName;
    }

    @Override
    public String toString() {
        // The list is printed through its own toString.
        return "placementName:" + name + " / enable:" + enabled + " / ads=" + ads;
    }
}
