/*
 * Computes a PCM buffer size for a sample rate and sample width. The size is at least the platform
 * minimum and at least 100 ms of mono audio, rounded up to a whole multiple of FRAME_ALIGN
 * samples.
 */
package com.lordavia.audiofitplus.player;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class AudioBufferUtil {
    public static final int FRAME_ALIGN = 160;
    public static final int DEFAULT_BUFFER_MS = 100;

    /**
     * 获取指定采样率的AudioTrack缓冲器大小
     */
    public static int getBufferSize(int sampleRate, PcmFormat format) {
        int size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, format.getEncoding());
        // 100 ms of audio
        int defaultSize = sampleRate * format.getBytesPerSample() / 10;
        // A negative error code from getMinBufferSize is below defaultSize, so it is replaced here
        // as well.
        if (size < defaultSize) {
            size = defaultSize;
        }
        //align frame size
        int frameSize = size / format.getBytesPerSample();
        // Example at 44100 Hz, 16-bit, with a smaller minimum: 8820 bytes is 4410 samples, and
        // 4410 % 160 = 90. Adding 70 gives 4480 samples, returned as 8960 bytes.
        int tail = frameSize % FRAME_ALIGN;
        if (tail != 0) {
            frameSize += FRAME_ALIGN - tail;
            size = frameSize * format.getBytesPerSample();
        }
        return size;
    }

    public enum PcmFormat {
        PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT), PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);
        private int bytesPerSample;
        private int encoding;

        PcmFormat(int bytesPerSample, int encoding) {
            this.bytesPerSample = bytesPerSample;
            this.encoding = encoding;
        }

        public int getBytesPerSample() {
            return bytesPerSample;
        }

        public int getEncoding() {
            return encoding;
        }
    }
}
