/*
 * Checks that MusicListDao and MusicInfoDao keep playlists, their songs and BPM results in their
 * databases, under Robolectric's application context. Every call makes a new DAO, so each value
 * read back comes from storage rather than from an object held in memory. The helpers build
 * entities the way the tests need them: songs with or without an Analysis, and analyses carrying
 * fixed beat values.
 */
package com.lordavia.audiofitplus.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordavia.audiofitplus.entiy.Analysis;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.entiy.AudioList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Playlists and the BPM cache persist in their databases; each step opens a new DAO. */
@RunWith(RobolectricTestRunner.class)
public class DbTest {

    @Test
    public void playlistsPersist() {
        AudioList list = new AudioList();
        list.setName("Warm up");
        // insertList returns the row id as a long; a positive id means the list was stored.
        int id = (int) new MusicListDao().insertList(list);
        assertTrue(id > 0);
        assertTrue(new MusicListDao().insertAudios(id, new ArrayList<>(Arrays.asList(
                audio("/music/one.wav", "One", 121.5), audio("/music/two.wav", "Two", 0)))));

        ArrayList<AudioList> lists = new MusicListDao().getAllLists();
        assertEquals(1, lists.size());
        assertEquals("Warm up", lists.get(0).getName());
        assertEquals(id, lists.get(0).getListId());
        Audio first = lists.get(0).getAudios().get(0);
        assertEquals("One", first.getAlbum());
        // Every song built by audio() has this genre.
        assertEquals("Club Hits", first.getGenre());
        assertEquals("/music/one.wav", first.getPath());
        assertEquals(121.5, first.getAnalysis().getBpm(), 0);
        ArrayList<Audio> songs = new MusicListDao().getAudiosInList(id);
        assertEquals(2, songs.size());
        // a song never analysed keeps no BPM of the song stored before it
        assertTrue(songs.get(1).getAnalysis() == null || songs.get(1).getAnalysis().getBpm() == 0);
        assertEquals(1, new HashSet<>(Arrays.asList(first, songs.get(0))).size());   // same path, one song

        assertTrue(new MusicListDao().deleteList(lists.get(0)));
        assertEquals(0, new MusicListDao().getAllLists().size());
        // Deleting the list also removes its song rows, which are looked up again by the old id.
        assertEquals(0, new MusicListDao().getAudiosInList(id).size());
    }

    @Test
    public void bpmCachePersists() {
        new MusicInfoDao(RuntimeEnvironment.getApplication()).insert(analysis(7, "/music/one.wav", 128));
        new MusicInfoDao(RuntimeEnvironment.getApplication()).insertAll(Arrays.asList(
                analysis(8, "/music/two.wav", 90.5), analysis(9, "/music/three.wav", 140)));

        List<Analysis> all = new MusicInfoDao(RuntimeEnvironment.getApplication()).getAllMusicInfos();
        assertEquals(3, all.size());
        // Index 1 is the second row inserted, so rows come back in insertion order.
        Analysis two = all.get(1);
        assertEquals(8, two.getEndMs());
        assertEquals("/music/two.wav", two.getKey());
        assertEquals(90.5, two.getBpm(), 0);
        // The beat offset and count are the fixed values set by analysis().
        assertEquals(250.0, two.getBeatOffset(), 0);
        assertEquals(16, two.getBeatCount());
    }

    private static Audio audio(String path, String name, double bpm) {
        Audio audio = new Audio();
        audio.setPath(path);
        audio.setAlbum(name);
        audio.setGenre("Club Hits");
        // A bpm of 0 or less leaves the Audio with no Analysis at all.
        if (bpm > 0) {
            Analysis analysis = new Analysis();
            analysis.setBpm(bpm);
            audio.setAnalysis(analysis);
        }
        return audio;
    }

    /** Stored as the analysers store it: media store id in endMs, path in key. */
    private static Analysis analysis(long mediaStoreId, String path, double bpm) {
        Analysis analysis = new Analysis();
        analysis.setEndMs(mediaStoreId);
        analysis.setKey(path);
        analysis.setBpm(bpm);
        analysis.setBeatOffset(250.0);
        analysis.setBeatCount(16);
        return analysis;
    }
}
