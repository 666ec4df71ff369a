/*
 * Describes one VPN server: its country, area, plan, load, measured delay and a list of ports.
 * compareTo ranks preferred servers first and then by a score computed from delay and load.
 * isSameServer matches nodes by preference, plan and country, and then by area or by Netflix
 * status. setPorts and removeInvalidPorts keep the port list sorted by Port delay and drop
 * unmeasured entries.
 */
package co.mellevel.lib.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import co.mellevel.lib.cache.VpnUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ServerNode implements Serializable, Comparable {
    public String name = "";
    public int capacity = 0;
    public String region = "";
    public int load = 0;                   // 连接数量
    public String countryCode = "us";
    public String area = "";
    public int weight = 1;
    /**
     * A value of -1 or 0 means unmeasured: computeScore then returns 0, and getDelayLevel returns
     * 0 for a negative delay.
     */
    public int delay = -1;                 // 服务本身的响应测速毫秒数
    public int scoreRecord = 6;            // 质量得分
    public boolean preferred;              // is recommended server or not.
    public PlanType plan = PlanType.FREE;
    public String protocol = "ov";
    /**
     * Never null, because setPorts swaps in an empty list when it is given null or an empty list.
     */
    private List<Port> ports = new ArrayList<>();

    @Override
    public int compareTo(@NonNull Object o) {
        return compareByScore((ServerNode) o);
    }

    public ServerNode() {
    }

    public ServerNode(String countryCode) {
        this();
        setCountryCode(countryCode);
    }

    /**
     * Whether the given node is the same kind of server as this one.
     */
    public boolean isSameServer(ServerNode other){
        // Two Netflix nodes match whatever their exact area text, as long as preference, plan and
        // country agree.
        if(isNetflix()){
            return other != null
                    && other.preferred == this.preferred
                    && other.plan == this.plan
                    && TextUtils.equals(this.countryCode, other.countryCode)
                    && other.isNetflix();
        }else{
            // Areas match when both are empty or null, or when they are exactly equal.
            return other != null
                    && other.preferred == this.preferred
                    && other.plan == this.plan
                    && TextUtils.equals(this.countryCode, other.countryCode)
                    && (TextUtils.isEmpty(area) && TextUtils.isEmpty(other.area)
                        || TextUtils.equals(this.area, other.area));
        }
    }

    /**
     * is Netflix server or not
     */
    public boolean isNetflix(){
        // The lowercasing uses Locale.US, so the match does not depend on the device locale.
        return !TextUtils.isEmpty(this.area) && this.area.toLowerCase(Locale.US).contains("netflix");
    }

    @Override
    public String toString() {
        return this.name + "(" + this.countryCode + "), load:" + this.load + ", delay:" + delay + ", score:" + computeScore()+", area: "+this.area + ", scoreRecord: " + scoreRecord;
    }

    public List<Port> getPorts() {
        return this.ports;
    }

    public void addPorts(List<Port> list) {
        this.ports.addAll(list);
    }

    public void addPort(Port port) {
        this.ports.add(port);
    }

    public void setPorts(List<Port> list) {
        if (list == null || list.isEmpty()) {
            this.ports = new ArrayList<Port>();
        } else {
            // Copies the given list before sorting it, so the caller's list is never reordered;
            // ports end up in ascending delay, with unmeasured ones last.
            this.ports = new ArrayList<Port>(list);
            Collections.sort(this.ports);
        }
    }

    public void removeInvalidPorts() {
        if (this.ports == null || this.ports.size() == 0) return;
        for (Iterator it = this.ports.iterator(); it.hasNext(); ) {
            Port value = (Port) it.next();
            // This also drops ports with delay -1, so after recordSpeed only ports with a positive
            // delay remain.
            if (value.delay <= 0) it.remove();
        }
    }

    public void setCountryCode(String code) {
        this.countryCode = code;
        // Keeps region in step with the code, looking the name up through VpnUtils each time the
        // code changes.
        this.region = VpnUtils.getCountryName(code);
    }

    private int computeScore() {
        if (delay <= 0) return 0;

        // p falls from 1 at load 0 to 0 at load 500 or more. With load 250, p = 0.5, so delay 400
        // gives score 1.5 × 400 = 600 and a result of 2400.
        float p = (500f - Math.min(500, load)) / 500;
        int score = (int) ((1 + 2f * p * p) * delay);

        // A weighted delay of 3000 or more collapses to 1, so it still ranks above unmeasured
        // nodes, which score 0.
        return score < 3000 ? 3000 - score : 1;
    }

    public int getDelayLevel() {
        // A measured ipsec node is always level 3, whatever its delay.
        if (delay > 0 && TextUtils.equals(protocol, "ipsec")) {
            return 3;
        }
        if (delay < 0) return 0;
        // A delay of 0 falls through to level 4. The levels are 4 up to 300 ms, 3 up to 500 ms, 2
        // up to 1000 ms and 1 above that.
        if (delay <= 300) return 4;
        if (delay <= 500) return 3;
        if (delay <= 1000) return 2;
        return 1;
    }

    public int compareByScore(@NonNull ServerNode another) {
        // Preferred nodes come before all others; within the same group, a higher score sorts
        // earlier.
        if (preferred == another.preferred) {
            int score = computeScore(), anotherScore = another.computeScore();
            if (score > anotherScore)
                return -1;
            else if (score == anotherScore)
                return 0;
            else
                return 1;
        } else {
            if (preferred) return -1;
            return 1;
        }
    }
}
