/*
 * Per-slot audio playback state: an AudioTrack, the decoded stream's format and byte counters, and
 * atomic flags and values that can be shared between threads.
 */
package com.ixrator.psengine;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class AudioSlot {
    private NativeHelper helper;
    public int bitsPerSample;
    public long bytesWritten;
    public int channelConfig;
    public int decoder;
    public AtomicBoolean active;
    public AtomicBoolean finished;
    public int frameSize;
    public long lastVolume;
    public long pendingMark;
    public AtomicLong playbackMs;
    public AtomicBoolean playing;
    public int reserved;
    public int retryCount;
    public int sampleRate;
    public AudioTrack track;
    public AtomicLong volume;

    /**
     * Only the atomic holders are built here; numeric fields start at zero and track at null,
     * which the audio loop takes as a slot with no track yet.
     */
    public AudioSlot(NativeHelper helper) {
        this.helper = helper;
        this.track = null;
        this.active = new AtomicBoolean();
        this.playing = new AtomicBoolean();
        this.finished = new AtomicBoolean();
        this.playbackMs = new AtomicLong();
        this.volume = new AtomicLong();
    }
}
