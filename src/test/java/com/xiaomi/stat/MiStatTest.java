/*
 * Checks the stats recorder under Robolectric by reading what reaches StatUploader's log tag,
 * parsed by uploaded(). advance() moves the shadow clock and runs the upload timer's looper. The
 * first test resets a running timer, sets a 30 s interval, flushes leftovers, then shows that a
 * timed stage and a tracked event arrive together at 30 s and not at 29 s. The second runs
 * ScheduledStatTask directly: nothing is recorded before appId is set or while the global switch
 * is 0. The third shows the exception catcher records an exception before handing it to the
 * handler it replaced.
 */
package com.xiaomi.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.xiaomi.miplay.client.utils.StatsUtils;
import com.xiaomi.stat.upload.StatUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiStatTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** What the upload stand-in was handed: one logged line per event, "name/group/values". */
    private static List<String> uploaded() {
        // Lines without "name=" are skipped; a line that has it must also contain ", upload="
        // after it. For example, "name=on, group=g, values={}, upload=…" yields "name=on, group=g,
        // values={}".
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StatUploader.TAG)) {
            int start = item.msg.indexOf("name=");
            if (start >= 0) {
                events.add(item.msg.substring(start, item.msg.indexOf(", upload=")));
            }
        }
        return events;
    }

    /** Moves the clock on and lets the upload timer's thread run what is due. */
    private static void advance(Duration duration) {
        // Idles every live looper except the main one, so the timer's messages that the clock step
        // made due run on the timer's own thread.
        ShadowSystemClock.advanceBy(duration);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException e) {
                    // a looper already shut down whose thread has not ended yet
                }
            }
        }
    }

    @Test
    public void timedStageAndTrackedEventReachTheUploadAfterTheInterval() throws Exception {
        // Between tests the host drops what loopers hold queued, the upload timer's next tick
        // among them, so the timer is stopped here as that tick would have done.
        Field field = EventRecorder.class.getDeclaredField("mUploadTimer");
        field.setAccessible(true);
        // MiStat.sRecorder is static, so its timer can still be running from an earlier test in
        // the process.
        MessageLoopTimer timer = (MessageLoopTimer) field.get(MiStat.sRecorder);
        if (timer.isRunning()) {
            timer.stop();
        }
        MiStat.initialize(context, "YOUR_MISTAT_APP_ID", "YOUR_MISTAT_APP_KEY", false);
        // The interval of 30 matches the 30-second clock steps used below.
        MiStat.setUploadInterval(30);
        // Uploads what earlier tests of the same process left waiting.
        MiStat.trackEvent("flush", "test");
        advance(Duration.ofSeconds(30));
        // Counting after the flush makes earlier the baseline, so the checks below look only at
        // this test's two events.
        int earlier = uploaded().size();
        StatsUtils stats = StatsUtils.getInstance();
        stats.startTimer(StatsUtils.STAT_P2P_CONNECT);
        Thread.sleep(20);  // StatsUtils times stages with the wall clock
        stats.stopTimer(StatsUtils.STAT_P2P_CONNECT);
        stats.trackEvent(StatsUtils.STAT_CONNECTION_ERROR_P2P);

        // 29 s leaves the upload not yet due; the further 1 s completes the interval, and both
        // events arrive in the order they were recorded.
        advance(Duration.ofSeconds(29));
        assertEquals(earlier, uploaded().size());
        advance(Duration.ofSeconds(1));
        List<String> events = uploaded().subList(earlier, uploaded().size());
        assertEquals(2, events.size());
        // The value must have two or more digits; the sleep above keeps the timed stage from being
        // shorter than 20 ms.
        assertTrue(events.get(0),
                events.get(0).matches("name=MIPLAY_P2P_CONNECT, group=miplay, values=\\{value=\\d{2,}}"));
        assertEquals("name=MIPLAY_P2P_ERROR, group=miplay, values={}", events.get(1));
    }

    @Test
    public void nothingIsRecordedBeforeInitializeNorWhileTheSwitchIsOff() {
        // Built directly with no appId, so the task for "early" records nothing; appId is set only
        // afterwards.
        EventRecorder recorder = new EventRecorder(30000);
        new ScheduledStatTask(recorder, true, new MiStatParams("early", "g", null)).run();

        recorder.appId = "app";
        StatSwitch.init(context);
        // Switch value 0 drops "off"; after it is set to 1, "on" is the one event in the log.
        Settings.Global.putInt(context.getContentResolver(), StatSwitch.KEY_STAT_ENABLED, 0);
        new ScheduledStatTask(recorder, true, new MiStatParams("off", "g", null)).run();
        assertEquals(new ArrayList<String>(), uploaded());

        Settings.Global.putInt(context.getContentResolver(), StatSwitch.KEY_STAT_ENABLED, 1);
        new ScheduledStatTask(recorder, true, new MiStatParams("on", "g", null)).run();
        assertEquals(List.of("name=on, group=g, values={}"), uploaded());
    }

    @Test
    public void uncaughtExceptionIsRecordedThenHandedToThePreviousHandler() {
        // Saved and restored in finally so later tests keep the process's handler.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before initialize; the assertion inside proves that by the time the catcher
        // hands the exception on, it is already in the upload log.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            assertTrue(uploaded().contains(
                    "name=java.lang.IllegalStateException, group=exception, values={}"));
            handedOn.add(e);
        });
        try {
            MiStat.initialize(context, "YOUR_MISTAT_APP_ID", "YOUR_MISTAT_APP_KEY", false);
            MiStat.setExceptionCatcherEnabled(true);
            IllegalStateException boom = new IllegalStateException("boom");
            // Calls the catcher's handler directly on this thread instead of throwing, so the test
            // thread survives and can check that exactly this exception was handed on once.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(List.of(boom), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
