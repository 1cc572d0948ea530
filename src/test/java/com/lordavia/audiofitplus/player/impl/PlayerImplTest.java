/*
 * Checks PlayerImpl on its two output paths: a WAV file played through MediaPlayer, whose shadow
 * is told the duration, and raw PCM written to an AudioTrack, whose writes a shadow listener
 * observes. newPlayer records every state and progress value into lists shared across a test. The
 * MediaPlayer tests advance the main looper's clock. The PCM test's writers run on MyApp's
 * executor, so await polls real time until they finish.
 */
package com.lordavia.audiofitplus.player.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lordavia.audiofitplus.player.Player;
import com.lordavia.audiofitplus.player.model.PlaybackState;
import com.lordavia.common.MyApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Integer> states = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();

    private PlayerImpl newPlayer() {
        PlayerImpl player = new PlayerImpl();
        player.setStateListener(new Player.StateListener() {
            @Override
            public void onStateChanged(PlaybackState state) {
                states.add(state.getState());
            }
        });
        player.setProgressListener(new Player.ProgressListener() {
            @Override
            public void onProgress(int position) {
                progress.add(position);
            }
        });
        return player;
    }

    /** One second of a 16-bit stereo 44.1 kHz tone: a WAV file, or the raw PCM that outputPcm plays. */
    private File audioFile(String name, boolean wavHeader) throws IOException {
        // 44100 frames of 2 channels at 2 bytes each: 176400 bytes.
        int dataSize = 44100 * 4;
        byte[] data = new byte[dataSize];
        for (int i = 0; i < dataSize / 2; i++) {
            // i counts 16-bit values, and i / 2 is the frame index, so the left and right values
            // of each frame are equal.
            short v = (short) (8000 * Math.sin(i / 2 * 2 * Math.PI * 440 / 44100));
            // Little-endian: low byte first, then high byte.
            data[2 * i] = (byte) v;
            data[2 * i + 1] = (byte) (v >> 8);
        }
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (wavHeader) {
                java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                // Header for stereo 16-bit: byte rate 44100 * 4 and block align 4.
                h.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) 2).putInt(44100).putInt(44100 * 4)
                        .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
                out.write(h.array());
            }
            out.write(data);
        }
        return file;
    }

    @Test
    public void playsWavThroughMediaPlayer() throws Exception {
        File wav = audioFile("tone.wav", true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerImpl player = newPlayer();

        player.load(wav.getPath());
        // Runs the posted prepare so the duration can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, player.getDuration());

        player.play();
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        player.pause();
        player.play();
        // Two seconds after resuming runs past the 1000 ms end, so the last state must be
        // completed.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        assertEquals(states.toString(), PlaybackState.STATE_COMPLETED, (int) states.get(states.size() - 1));
        assertTrue(states.contains(PlaybackState.STATE_PREPARED));
        assertTrue(states.contains(PlaybackState.STATE_PLAYING));
        assertTrue(states.contains(PlaybackState.STATE_PAUSED));
        assertTrue(progress.toString(), progress.size() > 1);
        player.release();
    }

    @Test
    public void reportsAMissingFileAsAnError() {
        String missing = new File(folder.getRoot(), "gone.wav").getPath();
        // The shadow throws on setDataSource for this path; the error state is checked at once,
        // with no idle.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("setDataSource failed."));
        newPlayer().load(missing);
        assertEquals(states.toString(), PlaybackState.STATE_ERROR, (int) states.get(states.size() - 1));
    }

    @Test
    public void playsWithoutAProgressListenerAndReleasesWhilePolling() throws Exception {
        File wav = audioFile("tone.wav", true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerImpl player = new PlayerImpl();
        player.load(wav.getPath());
        player.play();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);   // progress ticks with no listener
        player.release();
        // The test passes if nothing throws after release, while ticks are still scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);   // no tick after release
    }

    @Test
    public void playsPcmThroughAudioTrackInStereoAndGoesOnAfterAPause() throws Exception {
        File pcm = audioFile("tone.pcm", false);
        final int[] written = {0, 0, 0};   // bytes, channels, writes
        final PlayerImpl player = newPlayer();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Each pause comes while the writer is in write(), mid-file; the second is followed by
            // play at once, while that writer has still to finish its write (as on a paused track).
            if (written[2] == 0) player.pause();
            if (written[2]++ == 1) {
                player.pause();
                player.play();
                // Keeps this writer in write() for 200 ms, so the new play starts before the old
                // writer has finished.
                LockSupport.parkNanos(200_000_000L);
            }
            written[0] += data.length;
            written[1] = format.getChannelCount();
        });

        player.load(pcm.getPath(), true);
        player.play();
        // Waits for the first pause to take hold and for the writers to drain.
        await(() -> !player.isPlaying());
        assertEquals(states.toString(), PlaybackState.STATE_PAUSED, (int) states.get(states.size() - 1));
        states.clear();
        player.play();      // on the same track, from where it stopped
        await(() -> states.contains(PlaybackState.STATE_COMPLETED));

        assertEquals(states.toString(), PlaybackState.STATE_COMPLETED, (int) states.get(states.size() - 1));
        // The total equals the file length, so the raw data was written exactly once across both
        // pauses.
        assertEquals(pcm.length(), written[0]);
        assertEquals(2, written[1]);
        assertTrue(!player.isPlaying());
        player.release();
    }

    /** Waits until done holds and no writer runs on the app's executor, then delivers the posted states. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // The cast gives access to the active count and queue that the wait loop checks.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) MyApp.getExecutor();
        // The 10 s limit ends the loop without failing; the assertions after it report a timeout.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((!done.getAsBoolean() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
                && System.currentTimeMillis() < end);
        // One more idle delivers states posted by the last writer as it finished.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
