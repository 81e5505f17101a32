// Stand-in for the Zalrotia streaming library: only the members this project calls. Nothing is
// streamed yet, so no start or stop is reported to the listener.
package com.zalrotia.streaming.statistic;

/**
 * Process-wide receiver of stream statistics; forwards stream start and stop to one listener.
 */
public class StatisticSingleton {
    private static final StatisticSingleton INSTANCE = new StatisticSingleton();

    private volatile OnStreamStatistic onStreamStatistic;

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
     * Does nothing for now: no start is ever reported, so there is no stop to report.
     */
    public void processStopStream() {
    }
}
