/*
 * Static helpers for the analytics code: the private preferences file named analytics, a
 * blank-string test, a network check, and the thread factory and fixed pool used for uploads.
 */
package gov.weltevel.startsimple.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers of the analytics client.
 */
final class Utils {
    private Utils() {
    }

    static SharedPreferences getAnalyticsSharedPreferences(Application application) {
        return application.getSharedPreferences("analytics", Context.MODE_PRIVATE);
    }

    static boolean isNullOrEmpty(String text) {
        // Whitespace-only text counts as empty too; "  " gives true.
        return text == null || text.trim().isEmpty();
    }

    /** True unless the device says it has no network. */
    @SuppressWarnings("deprecation")
    static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service to ask, the device is taken to be online.
        if (manager == null) return true;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false; a network that is still connecting already counts as
        // connected.
        return info != null && info.isConnectedOrConnecting();
    }

    /** Background threads for the analytics client. */
    static class AnalyticsThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(() -> {
                // Set inside the new thread because Process.setThreadPriority with no thread id
                // applies to the calling thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }, "Analytics");
            // Daemon threads do not keep the process from exiting.
            thread.setDaemon(true);
            return thread;
        }
    }

    /** The executor that uploads events, two threads at most. */
    static class AnalyticsNetworkExecutorService extends ThreadPoolExecutor {
        AnalyticsNetworkExecutorService() {
            // Core and max are both 2 with an unbounded queue, so extra uploads wait in the queue
            // and no third thread is ever made.
            super(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new AnalyticsThreadFactory());
        }
    }
}
