/*
 * Base type for a server endpoint that holds probe results and orders endpoints by a derived
 * delay. recordSpeed turns a success rate and an average speed into delay. compareTo sorts by that
 * delay, so faster ports come first and unmeasured ports come last.
 */
package co.mellevel.lib.model;

import android.support.annotation.NonNull;

import java.io.Serializable;

public abstract class Port implements Serializable, Comparable {
    public int success;
    public long avgSpeed;
    /**
     * -1 marks an unmeasured port, and recordSpeed resets it to -1 whenever success or avgSpeed is
     * not positive.
     */
    public long delay = -1;
    public String host;
    public String proto;
    public int port;
    public String key;        // 服务器连接秘钥
    public boolean connected; // 是否连接成功

    @Override
    public int compareTo(@NonNull Object o) {
        return compareDelay((Port) o);
    }

    public int compareDelay(@NonNull Port another) {
        // Equal delays tie, including two unmeasured ports; otherwise any negative delay sorts
        // after a measured one.
        if (this.delay == another.delay) {
            return 0;
        } else if (this.delay < 0) {
            return 1;
        } else if (another.delay < 0) {
            return -1;
        }
        return (this.delay <= another.delay) ? -1 : 1;
    }

    public void recordSpeed(int success, long avgSpeed) {
        this.success = success;
        this.avgSpeed = avgSpeed;
        if (success > 0 && avgSpeed > 0) {
            // Lower success raises the penalty. For success 80 and tcp, k = 1.2 + 0.1 = 1.3, so an
            // avgSpeed of 100 gives a delay of 100 × 1.69 = 169.
            double k = 1 + (100 - success) / 100D;
            if ("tcp".equalsIgnoreCase(proto)) {
                k += 0.1;
            }
            this.delay = (long) (avgSpeed * k * k);
        } else {
            this.delay = -1;
        }
    }

    @Override
    public String toString() {
        return "Port [host=" + host + ", proto=" + proto + ", port=" + port +
                ", key=" + key + ", isConnect=" + connected + ", success=" + success
                + ", avgSpeed=" + avgSpeed + ", delay=" + delay + "]";
    }
}
