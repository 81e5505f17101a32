// Stand-in for the Zalrotia streaming library: only the members this project calls. ClientRTSP
// reports here when a stream really starts and ends; the listener hears each once.
package com.zalrotia.streaming.statistic;

/**
 * Process-wide receiver of stream statistics; forwards stream start and stop to one listener.
 */
public class StatisticSingleton {
    private static final StatisticSingleton INSTANCE = new StatisticSingleton();

    private volatile OnStreamStatistic onStreamStatistic;
    private boolean started;

    public interface OnStreamStatistic {
        void NALSendTime(long l, long l2, int i);

        void startStream();

        void stopStream();

        void stream(int i, int i2, int i3, int i4);
    }

    public static StatisticSingleton getInstance() {
        return INSTANCE;
    }

    /**
     * null removes the listener.
     */
    public void setOnStreamStatistic(OnStreamStatistic onStreamStatistic) {
        this.onStreamStatistic = onStreamStatistic;
    }

    /**
     * Reports the end of a stream whose start was reported and whose end was not yet, now and on
     * the calling thread (the screen clears the listener right after).
     */
    public void processStopStream() {
        streamStopped();
    }

    /**
     * Called by ClientRTSP when a stream has really started.
     */
    public void streamStarted() {
        OnStreamStatistic listener;
        synchronized (this) {
            if (started) {
                return;
            }
            started = true;
            listener = onStreamStatistic;
        }
        if (listener != null) {
            listener.startStream();
        }
    }

    /**
     * Called by ClientRTSP when a stream has ended.
     */
    public void streamStopped() {
        OnStreamStatistic listener;
        synchronized (this) {
            if (!started) {
                return;
            }
            started = false;
            listener = onStreamStatistic;
        }
        if (listener != null) {
            listener.stopStream();
        }
    }
}
