/*
 * Runs a stopwatch whose elapsed time is the sum of segments, one segment per start call. start
 * opens a new segment and, on a java.util.Timer thread, adds one second to it each second,
 * reporting the total and the segment time to the IOnTimer listener. stop halts the ticking but
 * keeps the segments, and prepare discards them. A listener must be set before start.
 */
package com.zalrotia.sdk.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {
    private IOnTimer iOnTimer;
    private Timer timer;
    private List<Long> durationSubtimersList = new ArrayList<>();

    public synchronized void prepare() {
        this.durationSubtimersList.clear();
    }

    public synchronized void start() {
        if(timer == null) {
            if(iOnTimer == null) {
                // Thrown as an Error, not an Exception, so catch blocks for Exception do not catch
                // it.
                throw new ErrorIOnTimer("Listener for IOnTimer not set");
            }
            durationSubtimersList.add(0L);
            // Reports the current total immediately, before the first one-second tick.
            iOnTimer.timer(new TimerMessage(getValue(), 0));
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (TimerManager.this) {
                        // Runs under the manager's lock, so a tick never interleaves with prepare,
                        // start or getValue; the size check skips the tick if prepare has emptied
                        // the list.
                        if(durationSubtimersList.size() > 0) {
                            long sessionDuration = durationSubtimersList
                                    .get(durationSubtimersList.size() - 1) + 1000;
                            durationSubtimersList.set(durationSubtimersList.size() - 1,
                                    sessionDuration);
                            iOnTimer.timer(new TimerMessage(getValue(),
                                    sessionDuration));
                        }
                    }
                }
            }, 1000, 1000);
        }
    }

    public void stop() {
        // Leaves the segments in place, so the next start adds to the same total.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public long stopAndGetValue() {
        stop();
        return getValue();
    }

    private synchronized Long getValue() {
        long result = 0;
        for(Long duration: durationSubtimersList) {
            result += duration;
        }
        return result;
    }

    public class TimerMessage {
        public int minutes;
        public int seconds;
        public long sessionDuration;
        public long duration;
        public String durationStr;

        public TimerMessage(long duration, long sessionDuration) {
            this.sessionDuration = sessionDuration;
            this.duration = duration;
            durationStr = getTimerValue(this.duration);
            // seconds and minutes are totals, not clock fields: 125000 ms gives seconds 125,
            // minutes 2 and durationStr 02:05.
            seconds = (int) (this.duration / 1000);
            minutes = seconds / 60;
        }

        private String getTimerValue(long duration) {
            int seconds = (int) (duration / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    private class ErrorTimerIsStarted extends Error {
        public ErrorTimerIsStarted(String message) {
            super(message);
        }
    }

    private class ErrorIOnTimer extends Error {
        public ErrorIOnTimer(String message) {
            super(message);
        }
    }

    public interface IOnTimer {
        void timer(TimerMessage timerMessage);
    }

    public void setOnTimer(IOnTimer iOnTimer) {
        this.iOnTimer = iOnTimer;
    }
}
