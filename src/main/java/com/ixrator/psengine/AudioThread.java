/*
 * Runs the streaming audio loop, with a 10 ms sleep between scans. Each scan over
 * NativeHelper.maxSlots slots does three things: it opens a native Ogg decoder and an AudioTrack
 * for any active slot that has no track, tops up each playing slot's track with decoded PCM, and
 * tears down finished slots. The constructor fixes the shared NativeHelper.positionScale, which is
 * used as both the track buffer size and the largest read. At end of stream the slot marks where
 * real audio ends and pads with silence until the head passes that mark. Pausing and stopping go
 * through paused, pauseLock and running.
 */
package com.ixrator.psengine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class AudioThread implements Runnable {

        private AudioSlot[] slots;
        private NativeHelper helper;
        private AtomicBoolean running;
        /**
         * Changed under pauseLock followed by notifyAll, as stop() does; the loop waits on the
         * lock while it is true.
         */
        boolean paused;
        final Object pauseLock;
        private int slotCount;
        private ByteBuffer directBuffer;
        private ByteBuffer directBufferSecond;
        private byte[] pcmBuffer;
        private byte[] pcmTemp;

        public AudioThread(NativeHelper helper, AudioSlot[] slots, int slotMax) {
            this.helper = helper;
            this.slots = slots;
            this.slotCount = slotMax;
            this.running = new AtomicBoolean();
            this.running.set(true);
            this.paused = false;
            this.pauseLock = new Object();
            // The result is min(max(5 × minimum, 10000), positionScale) when the platform minimum
            // for 44.1 kHz 16-bit stereo fits under positionScale, and otherwise the minimum
            // itself; e.g. minimum 3000 with positionScale 16384 gives 15000.
            int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            if (bufferSize <= NativeHelper.positionScale) {
                bufferSize = bufferSize * 5;
                if (bufferSize < 10000) {
                    bufferSize = 10000;
                }
                if (bufferSize > NativeHelper.positionScale) {
                    bufferSize = NativeHelper.positionScale;
                }
            }
            // positionScale is static, so this changes the track buffer size and the read limit
            // for all later readers.
            NativeHelper.positionScale = bufferSize;
            this.directBuffer = ByteBuffer.allocateDirect(NativeHelper.positionScale + NativeHelper.volumeScaleSmall);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // allocateDirect zero-fills and nothing stores into this buffer, so it serves as
                // the end-of-stream padding, sized for the largest padding one pass can ask for.
                this.directBufferSecond = ByteBuffer.allocateDirect(NativeHelper.positionScale);
            } else {
                // Before Lollipop the array write is used: pcmBuffer is the zero padding and
                // pcmTemp takes each chunk copied out of directBuffer.
                this.pcmBuffer = new byte[NativeHelper.positionScale];
                this.pcmTemp = new byte[NativeHelper.positionScale];
            }
        }

        private int readByte(int i) {
            return this.directBuffer.get(i) & 0xFF;
        }

        public final void stop() {
            // paused is cleared and waiters are woken so a pause wait returns; running is cleared
            // after the lock is released, so the loop leaves at its next running check.
            synchronized (this.pauseLock) {
                this.paused = false;
                this.pauseLock.notifyAll();
            }
            this.running.set(false);
        }

        @Override
        public final void run() {
            // Replaced before the first sleep, so an interrupted sleep that continues threadLoop
            // logs the interruption text before scanning again.
            String message = "Audiothread created";
            threadLoop:
            while (true) {
                Log.d("PSEngine", message);
                while (true) {
                    int i = 0;
                    while (i < NativeHelper.maxSlots) {
                        if (!this.helper.slots[i].active.get()) {
                            i++;
                            continue;
                        }
                        // An active slot with no track is new: the decoder writes its header into
                        // directBuffer, and a result of 0 deactivates the slot.
                        if (this.helper.slots[i].track == null) {
                            ((Buffer) this.directBuffer).rewind();
                            if (NativeHelper.OggInitDecoder(i, this.directBuffer) == 0) {
                                this.helper.slots[i].active.set(false);
                                i++;
                                continue;
                            }
                            // Decoder header: channel count, bits per sample, big-endian sample rate.
                            this.helper.slots[i].retryCount = 0;
                            this.helper.slots[i].channelConfig = readByte(0);
                            this.helper.slots[i].bitsPerSample = readByte(1);
                            // The rate is 16 bits taken from bytes 2 and 3, so at most 65535;
                            // bytes 0xAC and 0x44 give 44100.
                            this.helper.slots[i].sampleRate = readByte(2);
                            this.helper.slots[i].sampleRate <<= 8;
                            this.helper.slots[i].sampleRate |= readByte(3);
                            // frameSize is the channel count, doubled for 16-bit, e.g. stereo
                            // 16-bit gives 4 bytes, and it turns head positions in frames into
                            // bytes. A count of 1 maps to mono and any other to stereo; 8 bits
                            // maps to 8-bit PCM and any other to 16-bit.
                            this.helper.slots[i].frameSize = this.helper.slots[i].channelConfig;
                            if (this.helper.slots[i].channelConfig == 1) {
                                this.helper.slots[i].channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                            } else {
                                this.helper.slots[i].channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                            }
                            if (this.helper.slots[i].bitsPerSample == 8) {
                                this.helper.slots[i].bitsPerSample = AudioFormat.ENCODING_PCM_8BIT;
                            } else {
                                this.helper.slots[i].bitsPerSample = AudioFormat.ENCODING_PCM_16BIT;
                                this.helper.slots[i].frameSize <<= 1;
                            }
                            this.helper.slots[i].track = new AudioTrack(AudioManager.STREAM_MUSIC, this.helper.slots[i].sampleRate, this.helper.slots[i].channelConfig, this.helper.slots[i].bitsPerSample, NativeHelper.positionScale, AudioTrack.MODE_STREAM);
                            this.helper.slots[i].playbackMs.set(0);
                            // -1 means end of stream has not been reached yet; otherwise this is
                            // the byte count where real audio ends.
                            this.helper.slots[i].pendingMark = -1;
                            this.helper.slots[i].bytesWritten = 0;
                        }
                        // Only playing slots are started, fed and given volume changes; other
                        // active slots get just the finished check.
                        if (this.helper.slots[i].playing.get()) {
                            if (this.helper.slots[i].lastVolume != this.helper.slots[i].volume.get()) {
                                this.helper.slots[i].lastVolume = this.helper.slots[i].volume.get();
                                // Volume is fixed-point over volumeScale, e.g. half of volumeScale
                                // gives 0.5; it is applied only when it changed since the last
                                // pass.
                                float slotVolume = ((float) this.helper.slots[i].lastVolume) / NativeHelper.volumeScale;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    this.helper.slots[i].track.setVolume(slotVolume);
                                } else {
                                    this.helper.slots[i].track.setStereoVolume(slotVolume, slotVolume);
                                }
                            }
                            // A track that is not playing, including one paused by the pause step,
                            // is started here; play() is tried only if its state is not
                            // uninitialized, and an exception counts as failure.
                            if (this.helper.slots[i].track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                boolean started = false;
                                if (this.helper.slots[i].track.getState() != AudioTrack.STATE_UNINITIALIZED) {
                                    try {
                                        this.helper.slots[i].track.play();
                                        started = true;
                                    } catch (Exception e) {
                                        started = false;
                                    }
                                }
                                if (!started) {
                                    // A failed start releases the track and counts a retry; under
                                    // 100 retries a track of the same format is built for the next
                                    // scan.
                                    this.helper.slots[i].track.release();
                                    this.helper.slots[i].retryCount++;
                                    if (this.helper.slots[i].retryCount < 100) {
                                        // Recreate the track and try to start it on the next pass.
                                        this.helper.slots[i].track = new AudioTrack(AudioManager.STREAM_MUSIC, this.helper.slots[i].sampleRate, this.helper.slots[i].channelConfig, this.helper.slots[i].bitsPerSample, NativeHelper.positionScale, AudioTrack.MODE_STREAM);
                                        this.helper.slots[i].playbackMs.set(0);
                                        this.helper.slots[i].pendingMark = -1;
                                        this.helper.slots[i].bytesWritten = 0;
                                        // The new track starts at full volume, so the next pass gives it the slot volume.
                                        this.helper.slots[i].lastVolume = -1;
                                        i++;
                                        continue;
                                    }
                                    // At the hundredth failed start the slot is given up: the
                                    // track is dropped, the decoder exited and the slot
                                    // deactivated.
                                    this.helper.slots[i].track.release();
                                    this.helper.slots[i].track = null;
                                    NativeHelper.OggExitSlot(i);
                                    this.helper.slots[i].active.set(false);
                                    i++;
                                    continue;
                                }
                            }
                            // Frames played × 1000 / sampleRate gives milliseconds, e.g. 22050
                            // frames at 44100 Hz give 500 ms; multiplying by frameSize gives
                            // bytes, 88200 for stereo 16-bit.
                            long headPosition = this.helper.slots[i].track.getPlaybackHeadPosition();
                            this.helper.slots[i].playbackMs.set(1000L * headPosition / this.helper.slots[i].sampleRate);
                            long playedBytes = headPosition * this.helper.slots[i].frameSize;
                            if (this.helper.slots[i].pendingMark >= 0 && this.helper.slots[i].pendingMark <= playedBytes) {
                                // Everything up to the end of the stream has been played.
                                this.helper.slots[i].finished.set(true);
                            } else {
                                // wanted is the free room in the track buffer: positionScale less
                                // the bytes queued but not yet played, e.g. 16384 − (20000 −
                                // 10000) = 6384. The cap covers a head that is past bytesWritten,
                                // where the difference would exceed positionScale.
                                long wanted = NativeHelper.positionScale - (this.helper.slots[i].bytesWritten - playedBytes);
                                if (wanted > NativeHelper.positionScale) {
                                    wanted = NativeHelper.positionScale;
                                }
                                if (wanted > 0) {
                                    ((Buffer) this.directBuffer).rewind();
                                    // Decodes up to wanted bytes into directBuffer, which was
                                    // rewound first; a larger returned count is clipped to wanted.
                                    long decoded = NativeHelper.OggRead(i, (int) wanted, this.helper.slots[i].decoder, this.directBuffer);
                                    if (decoded > wanted) {
                                        decoded = wanted;
                                    }
                                    int written;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        written = this.helper.slots[i].track.write(this.directBuffer, (int) decoded, AudioTrack.WRITE_NON_BLOCKING);
                                    } else {
                                        this.directBuffer.get(this.pcmTemp, 0, (int) decoded);
                                        written = this.helper.slots[i].track.write(this.pcmTemp, 0, (int) decoded);
                                    }
                                    long accepted = written;
                                    // If the track takes less than was decoded and the decoder had
                                    // filled the request, wanted shrinks too, so a full track is
                                    // not taken for end of stream. With wanted 4000, decoded 4000
                                    // and accepted 3000, there is no padding. With wanted 4000,
                                    // decoded 2500 and accepted 2000, the slot still pads.
                                    if (accepted != decoded) {
                                        if (decoded == wanted) {
                                            wanted = accepted;
                                        }
                                        decoded = accepted;
                                    }
                                    this.helper.slots[i].bytesWritten += decoded;
                                    if (decoded < wanted) {
                                        // End of stream: mark it and pad the rest with silence.
                                        if (this.helper.slots[i].pendingMark < 0) {
                                            // The mark is taken once, at the first short read;
                                            // later passes keep padding until the head reaches it
                                            // and finished is set.
                                            this.helper.slots[i].pendingMark = this.helper.slots[i].bytesWritten;
                                        }
                                        // Never above positionScale, since wanted is capped there;
                                        // e.g. wanted 4000 and decoded 1500 queue 2500 zero bytes.
                                        long silence = wanted - decoded;
                                        int silenceWritten;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            ((Buffer) this.directBufferSecond).rewind();
                                            silenceWritten = this.helper.slots[i].track.write(this.directBufferSecond, (int) silence, AudioTrack.WRITE_NON_BLOCKING);
                                        } else {
                                            silenceWritten = this.helper.slots[i].track.write(this.pcmBuffer, 0, (int) silence);
                                        }
                                        this.helper.slots[i].bytesWritten += silenceWritten;
                                    }
                                }
                            }
                        }
                        // Checked for every active slot, playing or not; the track is stopped only
                        // if initialized, then released, and the decoder exited.
                        if (this.helper.slots[i].finished.get()) {
                            if (this.helper.slots[i].track.getState() == AudioTrack.STATE_INITIALIZED) {
                                this.helper.slots[i].track.stop();
                            }
                            this.helper.slots[i].track.release();
                            this.helper.slots[i].track = null;
                            NativeHelper.OggExitSlot(i);
                            this.helper.slots[i].active.set(false);
                        }
                        if (!this.running.get()) {
                            break;
                        }
                        i++;
                    }
                    if (!this.running.get()) {
                        break threadLoop;
                    }
                    int slot = 0;
                    synchronized (this.pauseLock) {
                        if (this.paused) {
                            Log.d("PSEngine", "Audiothread paused");
                            while (slot < NativeHelper.maxSlots) {
                                // Only playing tracks are paused; nothing resumes them here, since
                                // the next scan's start check calls play() on any track that is
                                // not playing.
                                if (this.helper.slots[slot].active.get() && this.helper.slots[slot].track != null && this.helper.slots[slot].track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    this.helper.slots[slot].track.pause();
                                }
                                slot++;
                            }
                            // Repeats on spurious wakeups; an interrupt is logged and the wait
                            // goes on while paused holds.
                            while (this.paused) {
                                try {
                                    this.pauseLock.wait();
                                } catch (InterruptedException e) {
                                    Log.d("PSEngine", "Interupted 1.");
                                }
                            }
                            Log.d("PSEngine", "Audiothread resumed");
                            // Ends the loop if running was cleared during the pause; otherwise a
                            // later check catches it.
                            if (!this.running.get()) {
                                break threadLoop;
                            }
                        }
                    }
                    if (!this.running.get()) {
                        break threadLoop;
                    }
                    message = "Interupted 2.";
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // Log the interruption and start over.
                        continue threadLoop;
                    }
                }
            }
            // Reached only through the labelled breaks, each of which is taken only once running
            // is false.
            Log.d("PSEngine", "Audiothread destroyed");
        }
    }
