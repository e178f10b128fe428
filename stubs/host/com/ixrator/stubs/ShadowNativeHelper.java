/*
 * Stand-in for the native engine library's audio decoder (the game itself is not here), as a
 * Robolectric shadow of NativeHelper's natives. It serves the PCM streams that the host's part
 * gave each slot: init writes the header (channels, bits, rate high byte, rate low byte), read
 * hands out the next bytes, exit drops the stream.
 */
package com.ixrator.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "com.ixrator.psengine.NativeHelper")
public class ShadowNativeHelper {
    private static final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    /** The slots that OggExitSlot closed, in order. */
    public static final List<Integer> exitedSlots = Collections.synchronizedList(new ArrayList<>());

    private static final class Stream {
        final byte[] header;
        final byte[] pcm;
        int position;

        Stream(byte[] header, byte[] pcm) {
            this.header = header;
            this.pcm = pcm;
        }
    }

    public static void reset() {
        streams.clear();
        exitedSlots.clear();
    }

    public static void giveStream(int slot, int channels, int bits, int sampleRate, byte[] pcm) {
        byte[] header = {(byte) channels, (byte) bits, (byte) (sampleRate >> 8), (byte) sampleRate};
        streams.put(slot, new Stream(header, pcm));
    }

    @Implementation
    protected static int OggInitDecoder(int slot, ByteBuffer buffer) {
        Stream stream = streams.get(slot);
        if (stream == null) {
            return 0;
        }
        buffer.put(0, stream.header);
        return 1;
    }

    @Implementation
    protected static int OggRead(int slot, int wanted, int decoder, ByteBuffer buffer) {
        Stream stream = streams.get(slot);
        if (stream == null) {
            return 0;
        }
        int count = Math.min(wanted, stream.pcm.length - stream.position);
        buffer.put(0, stream.pcm, stream.position, count);
        stream.position += count;
        return count;
    }

    @Implementation
    protected static void OggExitSlot(int slot) {
        streams.remove(slot);
        exitedSlots.add(slot);
    }
}
