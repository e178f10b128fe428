package com.ixrator.psengine;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Java side of the native engine: its audio slots and decoder, its running state and the request
 * (glMode, glState, movie) that it leaves when it stops running.
 */
public final class NativeHelper {
    static final int maxSlots = 16;
    /**
     * Track buffer size in bytes; AudioThread's constructor replaces it.
     */
    static int positionScale = 65536;
    /**
     * Extra bytes of AudioThread's shared buffer, which hold the decoder header.
     */
    static final int volumeScaleSmall = 4;
    /**
     * The slot volume that means full volume.
     */
    static final int volumeScale = 100;

    final AudioSlot[] slots = new AudioSlot[maxSlots];
    /**
     * The engine runs, and render() renders, while this is true.
     */
    final AtomicBoolean running = new AtomicBoolean();
    /**
     * EngineHandler code that the engine asks for when it stops running, or -1.
     */
    int glMode = -1;
    int glState;
    TrackInfo movie;

    NativeHelper() {
        for (int i = 0; i < maxSlots; i++) {
            slots[i] = new AudioSlot(this);
        }
    }

    static native int OggInitDecoder(int slot, ByteBuffer buffer);

    static native int OggRead(int slot, int wanted, int decoder, ByteBuffer buffer);

    static native void OggExitSlot(int slot);
}
