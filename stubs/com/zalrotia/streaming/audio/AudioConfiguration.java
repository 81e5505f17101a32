// Stand-in for the Zalrotia streaming library: only the members this project calls.
package com.zalrotia.streaming.audio;

/**
 * Audio settings: sampling rate in Hz and bitrate in bit/s.
 */
public class AudioConfiguration {
    public final int samplingRate;
    public final int bitRate;

    public AudioConfiguration(int samplingRate, int bitRate) {
        this.samplingRate = samplingRate;
        this.bitRate = bitRate;
    }
}
