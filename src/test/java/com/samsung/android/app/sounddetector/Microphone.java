/*
 * Supplies Robolectric's AudioRecord shadow with sound that a test queues. install registers one
 * instance as the source provider. feed turns 16-bit samples into bytes on one shared queue, and
 * end queues an empty block. get creates one source per AudioRecord on its first call and adds the
 * recorder to records, so last returns the newest. Each source keeps its own current block and
 * position but polls the shared queue, so a block taken by one recorder is not seen by another.
 */
package com.samsung.android.app.sounddetector;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The host's microphone: each recorder the app opens reads the 16 kHz blocks that the test feeds
 * it, and a short read once it has waited two seconds for one, or when the test ends the sound.
 */
class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
    /**
     * Samples per block made by tone and noise: 16384 samples at 16000 Hz is about 1.02 seconds of
     * sound.
     */
    static final int BLOCK = 16384;
    /**
     * Recorders in the order get first saw them.
     */
    final List<AudioRecord> records = new CopyOnWriteArrayList<>();
    private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new ConcurrentHashMap<>();
    private final BlockingQueue<byte[]> blocks = new LinkedBlockingQueue<>();

    static Microphone install() {
        Microphone microphone = new Microphone();
        ShadowAudioRecord.setSourceProvider(microphone);
        return microphone;
    }

    void feed(short[] samples) {
        // Two bytes per sample, low byte first (little-endian 16-bit PCM). For example, 0x1234
        // becomes 0x34, 0x12, and -1 becomes 0xFF, 0xFF.
        byte[] bytes = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            bytes[2 * i] = (byte) samples[i];
            bytes[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        blocks.add(bytes);
    }

    void end() {
        // A zero-length block marks the end. A read that takes it returns 0, and because its
        // position equals its length, the next read polls the queue again.
        blocks.add(new byte[0]);
    }

    AudioRecord last() {
        // Null when the app has not opened a recorder yet.
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }

    static short[] tone(int hertz, int amplitude) {
        short[] samples = new short[BLOCK];
        for (int i = 0; i < BLOCK; i++) {
            // Sample i sits at time i/16000 s. For example, hertz 1000 repeats every 16 samples.
            samples[i] = (short) (amplitude * Math.sin(2 * Math.PI * hertz * i / 16000.0));
        }
        return samples;
    }

    /** Noise without a pitch at about the given level (20·log10 of its RMS). */
    static short[] noise(int level) {
        // Seeding with the level makes equal levels give the same noise in every run.
        java.util.Random random = new java.util.Random(level);
        // For example, level 60 gives an RMS of 10^3 = 1000.
        double rms = Math.pow(10, level / 20.0);
        short[] samples = new short[BLOCK];
        for (int i = 0; i < BLOCK; i++) {
            samples[i] = (short) Math.round(random.nextGaussian() * rms);
        }
        return samples;
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        // computeIfAbsent makes repeated calls for the same recorder return the same source, and
        // adds the recorder to records just once.
        return sources.computeIfAbsent(record, r -> {
            records.add(r);
            return new ShadowAudioRecord.AudioRecordSource() {
                private byte[] block;
                private int position;

                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    try {
                        // A new block is fetched only once the current one is used up. A read
                        // waits at most two seconds for it.
                        if (block == null || position == block.length) {
                            block = blocks.poll(2, TimeUnit.SECONDS);
                            position = 0;
                        }
                    } catch (InterruptedException e) {
                        // An interrupted wait counts as no sound, so the read returns 0.
                        block = null;
                    }
                    if (block == null || block.length == 0) {
                        return 0;
                    }
                    // The read hands out size bytes from the current block. A size larger than the
                    // bytes left makes arraycopy throw.
                    System.arraycopy(block, position, data, offset, size);
                    position += size;
                    return size;
                }
            };
        });
    }
}
