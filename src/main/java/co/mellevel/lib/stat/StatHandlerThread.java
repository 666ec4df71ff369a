package co.mellevel.lib.stat;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The thread StatAgent queues and writes events on; posts go to a handler on its looper.
 */
public class StatHandlerThread extends HandlerThread {
    private Handler handler;

    public StatHandlerThread(String name) {
        super(name);
    }

    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getLooper());
        }
        return handler;
    }

    public boolean post(Runnable r) {
        return getHandler().post(r);
    }

    public boolean postDelayed(Runnable r, long delayMillis) {
        return getHandler().postDelayed(r, delayMillis);
    }

    public void removeCallbacks(Runnable r) {
        getHandler().removeCallbacks(r);
    }
}
