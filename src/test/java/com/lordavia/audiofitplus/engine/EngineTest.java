/*
 * Drives Engine on WAV files written into a temporary folder and checks the results through a
 * registered callback. clicks() builds a mono track of short tone bursts at a known tempo, and
 * writeWav wraps samples in a 44-byte PCM header at 44.1 kHz. setUp registers an Events recorder
 * on the main deck, each test loads and plays it, and idle advances the main looper, which plays
 * audio and delivers posted events. tearDown releases the engine after every test.
 */
package com.lordavia.audiofitplus.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives Engine, and through it the native stand-in, the way MainActivity does, on WAV files
 * written here. Robolectric's clock is the engine's clock, so idling the main looper plays audio.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private static final int RATE = 44100;
    /**
     * The main deck's id, which addToMain returns when a load is accepted.
     */
    private static final long DECK = Engine.MainPlayerAID;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Engine engine;
    private final Events events = new Events();

    @Before
    public void setUp() {
        engine = new Engine(RuntimeEnvironment.getApplication());
        engine.registerPlayerEvent(DECK, events);
    }

    @After
    public void tearDown() {
        engine.release();
    }

    @Test
    public void loadReachesLoadSuccessAndAnalysisFindsTheClickTempo() throws IOException {
        // Ten seconds of mono 16-bit audio with clicks every 60000 / 128 = 468.75 ms, the first at
        // 100 ms.
        File wav = writeWav(clicks(128, 10, 100), 1, 16);

        assertEquals(DECK, engine.addToMain(DECK, wav.getPath()));
        // Delivers the posted progress and events before they are checked.
        idle(0);

        assertEquals(Integer.valueOf(100), events.progress.get(events.progress.size() - 1));
        assertEquals(Engine.PlayerEvent.LoadSuccess, events.events.get(0));
        assertEquals(Engine.PlayerEvent.AnalyzerCompleted, events.events.get(1));
        // 441000 samples at 44100 Hz give 10000 ms.
        assertEquals(10000, engine.getDurationMs(DECK));
        assertEquals(128, engine.getBpm(DECK), 0.3);
        assertEquals(100, events.startMs, 10);
        // (9943.75 - 100) / 468.75 = 21 steps, so 22 beats.
        assertEquals(22, events.beatCount);                // 100 ms, 568.75 ms, ... up to 9943.75 ms
        assertEquals(1500, events.peak.length);            // 150 points a second
        assertEquals(1500, events.average.length);
        int loudest = 0;
        for (char c : events.peak) loudest = Math.max(loudest, c);
        // Peaks are stored as chars in 0..255, and a click of amplitude 20000 must show above 150.
        assertTrue(loudest > 150 && loudest <= 255);
    }

    @Test
    public void analyzerMusicReadsAWavSliceOfAFile() throws IOException {
        // Stereo 8-bit audio with clicks every 600 ms from 0, to check a second sample format.
        byte[] inner = Files.readAllBytes(writeWav(clicks(100, 8, 0), 2, 8).toPath());
        File packed = tmp.newFile("packed.bin");
        try (FileOutputStream out = new FileOutputStream(packed)) {
            // Padding of 333 bytes before and 777 after means analyzerMusic must read only the
            // slice at offset 333 with the WAV's length.
            out.write(new byte[333]);
            out.write(inner);
            out.write(new byte[777]);
        }

        float[] result = Engine.analyzerMusic(packed.getPath(), 333, inner.length);

        assertNotNull(result);
        // The result holds the tempo, the first beat in ms and the beat count, in that order.
        assertEquals(100, result[0], 0.3);
        assertEquals(0, result[1], 10);
        assertEquals(14, result[2], 0);                    // beats at 0, 600, ... 7800 ms
    }

    @Test
    public void playAdvancesWithTheClockAndStopsAtTheEnd() throws IOException {
        load(writeWav(clicks(120, 2, 0), 1, 16));

        engine.onPlayPause(DECK, true);
        idle(500);
        assertEquals(500, engine.getCurrentPosition(DECK), 1);
        assertTrue(engine.isPlaying(DECK));

        // 2100 ms of play runs past the 2000 ms end, so playback stops and the position returns to
        // 0.
        idle(1600);
        assertFalse(engine.isPlaying(DECK));
        assertEquals(0, engine.getCurrentPosition(DECK), 0);
        // EOF arrives as a posted event, so it is only seen after the looper runs it.
        idle(0);
        assertTrue(events.events.contains(Engine.PlayerEvent.EOF));
    }

    @Test
    public void seekAndSyncBpmSetThePositionAndClampedTempo() throws IOException {
        load(writeWav(clicks(120, 10, 0), 1, 16));
        double bpm = engine.getBpm(DECK);

        engine.seek(DECK, 3000);
        assertEquals(3000, engine.getCurrentPosition(DECK), 0.01);

        engine.syncBpm(DECK, 1000);                         // 8.3 is clamped to 2.0
        assertEquals(2.0, events.tempo, 0);
        assertEquals(2 * bpm, engine.getCurrentBpm(DECK), 1e-6);
        engine.onPlayPause(DECK, true);
        // At tempo 2.0, 1000 ms of clock moves 2000 ms through the audio: 3000 to 5000.
        idle(1000);
        assertEquals(5000, engine.getCurrentPosition(DECK), 1);

        engine.syncBpm(DECK, 1);                            // 0.008 is clamped to 0.2
        assertEquals(0.2, events.tempo, 0);
        // At tempo 0.2, the same 1000 ms moves only 200 ms: 5000 to 5200.
        idle(1000);
        assertEquals(5200, engine.getCurrentPosition(DECK), 1);
    }

    @Test
    public void aLoopWrapsThePositionUntilItIsLeft() throws IOException {
        load(writeWav(clicks(120, 10, 0), 1, 16));
        engine.seek(DECK, 2000);
        engine.onPlayPause(DECK, true);

        engine.loop(DECK, 2, true, false);                  // two beats from 2000 ms
        // At 120 bpm two beats last 1000 ms, so after 2500 ms the position is 2000 + 2500 % 1000 =
        // 2500.
        double length = 2 * 60000.0 / engine.getCurrentBpm(DECK);
        idle(2500);
        assertEquals(2000 + 2500 % length, engine.getCurrentPosition(DECK), 1);

        engine.exitLoop(DECK, false);
        idle(1000);
        // Leaving the loop at 2500 and playing 1000 ms more gives 3500, that is 3000 + 500.
        assertEquals(3000 + 2500 % length, engine.getCurrentPosition(DECK), 1);
    }

    @Test
    public void aMissingOrNonWavFileFailsToLoad() throws IOException {
        File text = tmp.newFile("notes.wav");
        Files.write(text.toPath(), "not audio, only some words in a file".getBytes("UTF-8"));

        // A missing file is refused at once with an id below -1000.
        assertTrue(engine.addToMain(DECK, new File(tmp.getRoot(), "missing.wav").getPath()) < -1000);
        long id = engine.addToMain(DECK, text.getPath());
        idle(0);

        // A file that is not audio may be refused at once or fail later with LoadError; either
        // outcome passes.
        assertTrue(id < -1000 || events.events.contains(Engine.PlayerEvent.LoadError));
        assertFalse(events.events.contains(Engine.PlayerEvent.LoadSuccess));
        assertNull(Engine.analyzerMusic(text.getPath()));
    }

    @Test
    public void aRecordingHoldsTheSamplesThatPlayed() throws IOException {
        short[] source = clicks(120, 4, 0);
        // The sine added under the clicks makes neighbouring samples differ, so the interpolation
        // check below is not trivially met by silence.
        for (int i = 0; i < source.length; i++) source[i] += (short) (3000 * Math.sin(i * 0.05));
        load(writeWav(source, 1, 16));
        engine.seek(DECK, 1000);
        engine.onPlayPause(DECK, true);
        idle(250);

        // The recording starts from this position, so expected samples are taken from here.
        double startMs = engine.getCurrentPosition(DECK);
        String to = new File(tmp.getRoot(), "mix").getPath();
        assertTrue(engine.record(new File(tmp.getRoot(), "rec.temp").getPath(), to));
        // About 500 ms of play is recorded, so the file should hold rate / 2 frames.
        idle(500);
        final String[] saved = new String[1];
        engine.saveRecord(fileName -> saved[0] = fileName, to + ".wav");

        assertEquals(to + ".wav", saved[0]);
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(saved[0]).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, wav.getShort(20));                 // PCM
        assertEquals(2, wav.getShort(22));                 // stereo
        int rate = wav.getInt(24);
        // The data size in the header, divided by 4 bytes per 16-bit stereo frame.
        int frames = wav.getInt(40) / 4;
        assertEquals(rate / 2, frames, 1);
        for (int k = 0; k < frames; k += 7) {
            // Maps output frame k to a fractional source sample, starting at startMs and stepping
            // RATE / rate per frame. The expected value is linear interpolation between the two
            // neighbouring source samples, and both channels must match it within 1. Every seventh
            // frame is checked.
            double at = startMs * RATE / 1000.0 + k * (double) RATE / rate;
            int i = (int) at;
            double expected = source[i] + (source[i + 1] - source[i]) * (at - i);
            assertEquals(expected, wav.getShort(44 + 4 * k), 1.0);
            assertEquals(expected, wav.getShort(46 + 4 * k), 1.0);
        }
    }

    private void load(File wav) {
        assertEquals(DECK, engine.addToMain(DECK, wav.getPath()));
        idle(0);
        assertTrue(events.events.contains(Engine.PlayerEvent.LoadSuccess));
    }

    private static void idle(long ms) {
        // With 0 only messages already due run; otherwise the clock is advanced by ms.
        if (ms == 0) shadowOf(Looper.getMainLooper()).idle();
        else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** 10 ms bursts of 1 kHz at the given tempo, the first at firstMs. */
    private static short[] clicks(double bpm, int seconds, double firstMs) {
        short[] s = new short[RATE * seconds];
        // Steps RATE * 60 / bpm samples per beat, for example 22050 samples (500 ms) at 120 bpm,
        // cutting each start down to a whole sample.
        for (double t = firstMs * RATE / 1000; t < s.length; t += RATE * 60 / bpm) {
            // RATE / 100 = 441 samples, a 10 ms burst, stopped at the end of the array.
            for (int i = 0; i < RATE / 100 && (int) t + i < s.length; i++) {
                s[(int) t + i] = (short) (20000 * Math.sin(2 * Math.PI * 1000 * i / RATE));
            }
        }
        return s;
    }

    private File writeWav(short[] samples, int channels, int bits) throws IOException {
        int bytes = bits / 8, dataLength = samples.length * channels * bytes;
        ByteBuffer b = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the 44-byte header: RIFF size 36 + data, a 16-byte fmt chunk with format 1 (PCM),
        // channel count, rate, byte rate, block align and bit depth, then the data chunk size.
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataLength).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(RATE)
                .putInt(RATE * channels * bytes).putShort((short) (channels * bytes))
                .putShort((short) bits).put("data".getBytes("US-ASCII")).putInt(dataLength);
        for (short s : samples) {
            for (int c = 0; c < channels; c++) {
                // 16-bit samples are written signed and little-endian. 8-bit WAV samples are
                // unsigned, so the high byte is shifted by 128: 20000 >> 8 = 78 becomes 206.
                if (bits == 16) b.putShort(s);
                else b.put((byte) ((s >> 8) + 128));
            }
        }
        File f = tmp.newFile();
        Files.write(f.toPath(), b.array());
        return f;
    }

    /**
     * Keeps every progress value and event in arrival order, and only the latest tempo and
     * analysis result.
     */
    private static class Events implements Engine.PlayerCallBack {
        final List<Integer> progress = new ArrayList<>();
        final List<Engine.PlayerEvent> events = new ArrayList<>();
        double tempo;
        float startMs;
        int beatCount;
        char[] peak, average;

        @Override public void onLoadProgress(long playerId, int p) { progress.add(p); }
        @Override public void onPlayerEvent(long playerId, Engine.PlayerEvent event) { events.add(event); }
        @Override public void onBpmChanged(long playerId, double bpm) { }
        @Override public void onTempoChanged(long playerId, double t) { tempo = t; }
        @Override public void onAnalyzerCompleted(long playerId, float start, int beats, char[] osc1, char[] osc2) {
            startMs = start;
            beatCount = beats;
            peak = osc1;
            average = osc2;
        }
    }
}
