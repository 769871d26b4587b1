/*
 * Records one statistics event when run, built from the stored params, the upload flag and the
 * recorder's appId.
 */
package com.xiaomi.stat;

import com.xiaomi.stat.event.EventBuilder;

class ScheduledStatTask implements Runnable {
    final MiStatParams params;
    final boolean upload;
    final EventRecorder recorder;

    ScheduledStatTask(EventRecorder recorder, boolean upload, MiStatParams params) {
        this.recorder = recorder;
        this.upload = upload;
        this.params = params;
    }

    @Override
    public void run() {
        // Nothing is recorded when statistics are switched off or when the recorder declines for
        // this upload mode.
        if (!StatSwitch.isEnabled()) {
            return;
        }

        if (!recorder.shouldRecord(upload)) {
            return;
        }
        recorder.recordEvent(EventBuilder.build(params, upload, recorder.appId));
    }
}
