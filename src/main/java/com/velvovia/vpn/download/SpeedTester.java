package com.velvovia.vpn.download;

import android.content.Context;

import co.mellevel.lib.cache.VpnUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Download speed test. start runs a few DownloadTasks on the test URL (manifest meta-data
 * speed_test_url) with the caller's callback, which gets onStart when a stream opens and onError
 * for each failed download. The caller answers onStart with startDownload; from then on the bytes
 * read are sampled into onRangeProgress(progress 0..1, bytes/s) until every download has ended or
 * TEST_MILLIS have passed, and onProgress gets the average bytes/s of the whole run. After release
 * the tester can be started again.
 */
public class SpeedTester {
    /**
     * Downloads run in parallel. The finished latch counts these, and sampling ends once all have
     * returned.
     */
    private static final int TASK_COUNT = 3;
    /**
     * Sampling stops after 10 s even if downloads are still running; those are then cancelled.
     */
    private static final long TEST_MILLIS = 10000;
    private static final long SAMPLE_MILLIS = 500;

    private final String url;
    private DownloadCallback callback;
    private ExecutorService executor;
    private final List<DownloadTask> tasks = new ArrayList<>();
    private CountDownLatch finished;
    private boolean sampling;
    /**
     * Volatile because cancel writes it without the lock and the sampler thread reads it.
     */
    private volatile boolean cancelled;

    public SpeedTester(Context context) {
        url = VpnUtils.getMetaDataString(context, "speed_test_url", null);
    }

    public synchronized void start(DownloadCallback callback) {
        this.callback = callback;
        cancelled = false;
        sampling = false;
        tasks.clear();
        // A new latch for each run. A sampler keeps the latch of its own run, so it is not
        // confused by a later start.
        finished = new CountDownLatch(TASK_COUNT);
        if (executor == null) {
            // A cached pool holds the three download threads plus the sampler. It is made again
            // after release.
            executor = Executors.newCachedThreadPool();
        }
        for (int i = 0; i < TASK_COUNT; i++) {
            final DownloadTask task = new DownloadTask(url, callback);
            tasks.add(task);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    task.run();
                    // Counts down once run returns, whether the download finished or failed.
                    finished.countDown();
                }
            });
        }
    }

    /**
     * Each opened stream calls this through onStart; only the first starts the sampling.
     */
    public synchronized void startDownload() {
        // A null executor means the tester was released. Sampling already set means an earlier
        // stream began it.
        if (sampling || cancelled || executor == null) {
            return;
        }
        sampling = true;
        // Captured under the lock so the sampler waits on this run's latch.
        final CountDownLatch done = finished;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                sample(done);
            }
        });
    }

    private void sample(CountDownLatch done) {
        long begin = System.currentTimeMillis();
        long last = begin;
        long lastBytes = 0;
        boolean ended = false;
        while (!ended) {
            try {
                // Wakes every 500 ms, or at once when all downloads have ended.
                ended = done.await(SAMPLE_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            // Past TEST_MILLIS the run ends even with downloads still open.
            ended = ended || now - begin >= TEST_MILLIS;
            long bytes = downloadedBytes();
            // A cancelled run reports nothing more, not even onProgress.
            if (cancelled) {
                return;
            }
            // Progress is 1 on the last sample. For example, at 2500 ms it is 0.25.
            float progress = ended ? 1f : (now - begin) / (float) TEST_MILLIS;
            // Rate of this interval: 300000 bytes in 500 ms gives 600000 bytes/s. The max of 1
            // keeps the divisor above zero.
            callback.onRangeProgress(progress, (bytes - lastBytes) * 1000f / Math.max(1, now - last));
            last = now;
            lastBytes = bytes;
        }
        // Stops any downloads still running when the time limit ended the run.
        cancelTasks();
        // Average over the whole run: 5000000 bytes in 10000 ms gives 500000 bytes/s.
        callback.onProgress(lastBytes * 1000f / Math.max(1, last - begin));
    }

    /**
     * Holds the lock because start clears and refills tasks.
     */
    private synchronized long downloadedBytes() {
        long bytes = 0;
        for (DownloadTask task : tasks) {
            bytes += task.getDownloaded();
        }
        return bytes;
    }

    private synchronized void cancelTasks() {
        for (DownloadTask task : tasks) {
            task.cancel();
        }
    }

    public void cancel() {
        // Set first so the sampler skips its next report.
        cancelled = true;
        cancelTasks();
    }

    /**
     * Stops the threads; a later start makes new ones.
     */
    public synchronized void release() {
        if (executor != null) {
            // shutdownNow interrupts the sampler, which then returns without reporting.
            executor.shutdownNow();
            executor = null;
        }
    }
}
