/*
 * Runs a task a bounded number of times on its own background thread, spaced by a fixed interval.
 * start builds a HandlerThread and Handler and posts the first tick after the delay. Each tick
 * carries its count in msg.obj, runs the task and posts the next tick, and the tick whose count
 * reaches maxCount stops the timer instead.
 */
package com.xiaomi.stat;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.xiaomi.stat.util.IdGenerator;

public class MessageLoopTimer {

    public static final int MESSAGE_WHAT = 1;

    /**
     * With these defaults and no delay, the task runs at 0, 10 and 20 seconds, and the tick at 30
     * seconds carries count 3 and stops the timer.
     */
    private static final int DEFAULT_MAX_COUNT = 3;
    private static final int DEFAULT_INTERVAL = 10000;

    private Handler handler;
    private HandlerThread handlerThread;
    private Runnable task;
    private int maxCount = DEFAULT_MAX_COUNT;
    private int interval = DEFAULT_INTERVAL;
    private int delay = 0;
    private boolean running = false;

    public MessageLoopTimer(Runnable task) {
        this.task = task;
    }

    private void initHandler() {
        TickCallback callback = new TickCallback();
        String tag = "_" + IdGenerator.nextId();
        handlerThread = new HandlerThread(tag);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), callback);
        // The callback needs the handler to post later ticks, but the handler needs the callback,
        // so the handler is attached after construction.
        callback.setHandler(handler);
    }

    public void start() {
        // A call is ignored while the timer runs, with a tick queued or its task executing.
        // Otherwise each start builds a new thread and handler.
        if (!running) {
            initHandler();
            Message message = handler.obtainMessage(MESSAGE_WHAT);
            message.obj = 0;
            running = true;
            handler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Drops queued ticks and quits the looper, which ends the thread; it relies on the handler
     * built by an earlier start.
     */
    public void stop() {
        handler.removeMessages(MESSAGE_WHAT);
        handler.getLooper().quit();
        running = false;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * maxCount and interval are read at each tick, so changing them affects a running timer; delay
     * is read only by start.
     */
    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public boolean isRunning() { return running; }

    class TickCallback implements Handler.Callback {

        private Handler handler = null;

        private TickCallback() {
        }

        private void setHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MESSAGE_WHAT) {
                int count = (Integer) msg.obj;
                if (count < maxCount) {
                    task.run();
                    // Checked after the task runs, so a stop made during the task prevents the
                    // next tick from being posted.
                    if (running) {
                        Message message = handler.obtainMessage(MESSAGE_WHAT);
                        message.obj = count + 1;
                        handler.sendMessageDelayed(message, interval);
                    }
                } else {
                    stop();
                }
            }
            return true;
        }
    }
}
