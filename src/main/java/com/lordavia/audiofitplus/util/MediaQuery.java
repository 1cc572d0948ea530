/*
 * Reads audio and video rows from Android's MediaStore on the volume chosen by INTERNAL or
 * EXTERNAL and turns the matching rows into Audio or Video objects. queryAudios delegates to
 * queryAudiosFiltered. That method builds a parameterised selection and its argument list side by
 * side, then attaches any cached Analysis from MusicInfoDao whose key equals the row's path and
 * whose end time equals its duration. saveEffectSettings reuses that query with one exact path and
 * stores a new Analysis keyed the same way, so later queries pick it up. getInitialGroup derives a
 * grouping title through TextLookup, and insertAudioRecord registers a recorded file in
 * MediaStore.
 */
package com.lordavia.audiofitplus.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.db.MusicInfoDao;
import com.lordavia.audiofitplus.entiy.Analysis;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.entiy.AudioSource;
import com.lordavia.audiofitplus.entiy.Video;
import com.lordavia.common.MyApp;
import com.lordavia.core.service.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * MediaStore工具类
 */
public class MediaQuery {

    /**
     * Volume selectors accepted by the query methods; any other value makes queryVideos and
     * queryAudiosFiltered return null before MediaStore is touched.
     */
    public static final int INTERNAL = 0;
    public static final int EXTERNAL = 1;


    /**
     * Returns videos from one volume, newest added first. It returns null for an unknown source
     * and an empty list when the cursor is null or has no rows. Exceptions from the query are not
     * caught here; the finally block still closes the cursor before they reach the caller.
     */
    public static List<Video> queryVideos(int source) {
        Cursor c = null;
        List<Video> videos = new ArrayList<>();
        Uri schemeUri;
        String[] columns;
        switch (source) {
            case INTERNAL:
                schemeUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                columns = new String[]
                        {
                                "",
                                MediaStore.Video.Media.DATE_TAKEN,
                                MediaStore.Video.Media.LATITUDE,
                                MediaStore.Video.Media.LONGITUDE,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.SIZE,
                                MediaStore.Video.Media.DURATION,
                                MediaStore.Video.Media.DATE_ADDED,
                                '"' + MediaStore.Video.Media.INTERNAL_CONTENT_URI.toString() + '"'
                        };
                break;
            case EXTERNAL:
                schemeUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                columns = new String[]
                        {
                                "",
                                MediaStore.Video.Media.DATE_TAKEN,
                                MediaStore.Video.Media.LATITUDE,
                                MediaStore.Video.Media.LONGITUDE,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.SIZE,
                                MediaStore.Video.Media.DURATION,
                                MediaStore.Video.Media.DATE_ADDED,
                                '"' + MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + '"'
                        };
                break;
            default:
                return null;
        }


        String orderBy = MediaStore.Video.Media.DATE_ADDED + " desc";
        try {

            c = MyApp.getAppContext().getContentResolver().query(schemeUri, columns, null, null, orderBy);
            if (c != null && c.moveToFirst()) {
                do {
                    Video video = new Video();
                    int idColumn = c.getColumnIndex("");
                    int dateTakenColumn = c.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                    int latitudeColumn = c.getColumnIndex(MediaStore.Video.Media.LATITUDE);
                    int longitudeColumn = c.getColumnIndex(MediaStore.Video.Media.LONGITUDE);
                    int dataColumn = c.getColumnIndex(MediaStore.Video.Media.DATA);
                    int sizeColumn = c.getColumnIndex(MediaStore.Video.Media.SIZE);
                    int durationColumn = c.getColumnIndex(MediaStore.Video.Media.DURATION);
                    int dateAddedColumn = c.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);

                    int id = c.getInt(idColumn);
                    long date_taken = c.getLong(dateTakenColumn);
                    double latitude = c.getDouble(latitudeColumn);
                    double longitude = c.getDouble(longitudeColumn);
                    String filePath = c.getString(dataColumn);

                    // A null or empty path bypasses the file checks entirely, so such a row is
                    // still added as long as its duration is positive.
                    if (!TextUtils.isEmpty(filePath)) {
                        File videoFile = new File(filePath);
                        // Inside a do-while, continue jumps to the c.moveToNext() condition, so a
                        // missing file skips only this row instead of ending the scan.
                        if (!videoFile.exists()) {
                            continue;
                        }
                        if (videoFile.getAbsolutePath().contains(""))
                            continue;
                    }

                    long date_added = c.getLong(dateAddedColumn);
                    long size = c.getLong(sizeColumn);
                    long duration = c.getLong(durationColumn);

                    // Rows with a zero or negative duration are dropped.
                    if (duration <= 0)
                        continue;

                    video.setId(id);
                    video.setLatitude(latitude);
                    video.setLongitude(longitude);
                    // A DATE_TAKEN of 0 falls back to DATE_ADDED, so a row without a capture time
                    // still gets a creation time.
                    if (date_taken == 0)
                        date_taken = date_added;
                    video.setCreateTime(date_taken);
                    video.setSize(size);
                    video.setPath(filePath);
                    video.setDuration(duration);
                    videos.add(video);

                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return videos;
    }

    /**
     * Queries the device media store for audio sounds.  The query is sorted by title.
     *
     * @return A list of audio sounds found in the given storage, or null for an unknown source.
     */
    public static List<Audio> queryAudios(int source, boolean all, final String artist, String keyWord) {
        return queryAudiosFiltered(source, null, all, artist, keyWord);
    }


    /**
     * Queries the device media store for audio sounds.  The query is sorted by title.
     *
     * @return A list of audio sounds found in the given storage, or null for an unknown source.
     */
    public static List<Audio> queryAudiosFiltered(int source, String filePath, boolean all, final String artist, String keyWord) {
        // Builds the selection clause and filterArgs in lockstep: every fragment that adds ?
        // placeholders adds its arguments in the same order, because selectionArgs are bound by
        // position. Returns null for an unknown source. Otherwise it returns a list sorted by
        // title that holds only rows whose file exists on disk. That list may be partial or empty
        // if reading throws, since the exception is caught and logged.
        ArrayList<String> filterArgs = new ArrayList<>();
        String clause = null;
        Uri schemeUri;
        String[] columns;
        switch (source) {
            case INTERNAL:
                schemeUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                // The last projection entry is the volume's content URI in double quotes. The loop
                // below looks it up by name, unquoted first and then quoted, to prefix each row's
                // Uri.
                columns = new String[]
                        {
                                "",
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.DATE_ADDED,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.DURATION,
                                MediaStore.Audio.Media.SIZE,
                                MediaStore.Audio.Media.IS_RINGTONE,
                                MediaStore.Audio.Media.IS_ALARM,
                                MediaStore.Audio.Media.IS_NOTIFICATION,
                                MediaStore.Audio.Media.IS_MUSIC,
                                '"' + MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString() + '"'
                        };
                break;
            case EXTERNAL:
                schemeUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                columns = new String[]
                        {
                                "",
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.DATE_ADDED,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.DURATION,
                                MediaStore.Audio.Media.SIZE,
                                MediaStore.Audio.Media.IS_RINGTONE,
                                MediaStore.Audio.Media.IS_ALARM,
                                MediaStore.Audio.Media.IS_NOTIFICATION,
                                MediaStore.Audio.Media.IS_MUSIC,

                                '"' + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + '"'
                        };
                break;
            default:
                return null;
        }


        // With all set, the single argument "%" makes LIKE match every path, giving the clause
        // "(_DATA LIKE ?)" with one argument.
        if (all) {
            clause = "(_DATA LIKE ?)";
            filterArgs.add("%");
        } else {
            // Otherwise each extension adds one LIKE placeholder with the argument "%." plus the
            // extension, and the group is wrapped in parentheses. A NOT LIKE that excludes
            // espeak-data/scratch paths is then appended with its argument last. With the eight
            // entries getExtensionFilters returns, that makes nine arguments.
            String[] filters = getExtensionFilters();
            clause = "(";
            for (String thisFilter : filters) {

                filterArgs.add('%' + "." + thisFilter);
                if (clause.length() > 1)
                    clause += "";

                clause += "(_DATA LIKE ?)";
            }

            clause += ')';
            clause = '(' + clause + ')' + " AND (_DATA NOT LIKE ?)";
            filterArgs.add("%espeak-data/scratch%");
        }

        // An exact DATA match narrows the result to one file; saveEffectSettings relies on this to
        // find the row for a given path.
        if (null != filePath) {
            clause += " and " + MediaStore.Audio.Media.DATA + " = ? ";
            filterArgs.add(filePath);
        }

        // The keyword becomes a substring pattern, e.g. "rain" turns into "%rain%". It is added
        // three times because TITLE, ARTIST and ALBUM each get their own placeholder. The earlier
        // clause is parenthesised first so the AND applies to all of it.
        if (keyWord != null && keyWord.length() > 0) {
            keyWord = "%" + keyWord + "%";
            clause = '(' + clause + " AND ((TITLE LIKE ?)"
                    + " OR (ARTIST LIKE ?)"
                    + " OR (ALBUM LIKE ?)" + "))";

            filterArgs.add(keyWord);
            filterArgs.add(keyWord);
            filterArgs.add(keyWord);

        }

        // The artist equality test is appended last, so its argument must also be added last.
        if (!TextUtils.isEmpty(artist)) {
            clause += " and " + MediaStore.Audio.Media.ARTIST + " = ? ";
            filterArgs.add(artist);
        }

        String[] selectionArgs = new String[filterArgs.size()];
        selectionArgs = filterArgs.toArray(selectionArgs);
        Cursor c = null;
        List<Audio> audios = new ArrayList<>();
        // Get all the cached info of the songs the phone has
        MusicInfoDao analysisDao = new MusicInfoDao(MyApp.getAppContext());
        // Cached analyses are loaded once before the query. This call sits outside the try, so an
        // exception from the DAO reaches the caller instead of being logged.
        List<Analysis> allAnalysisInfo = analysisDao.getAllMusicInfos();
        try {
            c = MyApp.getAppContext().getContentResolver().query(schemeUri, columns, clause, selectionArgs, MediaStore.Audio.Media.TITLE + " asc");

            if (c != null && c.moveToFirst()) {
                do {
                    String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                    // Rows whose path is empty or whose file no longer exists are skipped, so the
                    // list can be shorter than the cursor.
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        Audio info = new Audio();
                        info.setId((long) c.getInt(c.getColumnIndex("")));
                        info.setPath(path);
                        info.setDateAdded(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)));
                        info.setDuration(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                        info.setSize(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.SIZE)));

                        String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        // An empty title is replaced with a single space so every title has a
                        // first character, which sortByTitle reads.
                        if (title.length() == 0)
                            info.setTitle(" ");
                        else
                            info.setTitle(title);
                        info.setArtist(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                        // The app shows album as the song's name and groups albums by genre.
                        info.setAlbum(info.getTitle());
                        info.setGenre(c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                        // The media flags come back as integers; any nonzero value counts as true.
                        info.setRingtone(c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)) != 0);
                        info.setNotification(c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0);
                        info.setMusic(c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)) != 0);
                        info.setAlarm(c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)) != 0);
                        info.setSource(getInitialGroup(info.getTitle()));
                        // getColumnIndex returns -1 when no column has that name, so if neither
                        // the plain nor the quoted URI name is found, the Uri is left unset.
                        // Otherwise the Uri is the column's value, a slash, and the value of the
                        // column the id came from, e.g. the external audio URI followed by "/42".
                        int colUriIndex = -1;
                        switch (source) {
                            case INTERNAL:
                                colUriIndex = c.getColumnIndex(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
                                if (colUriIndex < 0)
                                    colUriIndex = c.getColumnIndex('"' + MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString() + '"');
                                break;
                            case EXTERNAL:
                                colUriIndex = c.getColumnIndex(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
                                if (colUriIndex < 0)
                                    colUriIndex = c.getColumnIndex('"' + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + '"');
                                break;
                        }

                        if (colUriIndex != -1)
                            info.setUri(Uri.parse(c.getString(colUriIndex) + "/" +
                                    c.getString(c.getColumnIndex(""))));

                        // The first cached Analysis whose endMs equals the duration and whose key
                        // equals the path is attached. The matched entry is then removed from the
                        // list so later rows scan fewer entries.
                        if (allAnalysisInfo != null && allAnalysisInfo.size() > 0) {
                            for (Analysis analysisInfo : allAnalysisInfo) {
                                if (analysisInfo.getEndMs() == info.getDuration() && path.equals(analysisInfo.getKey())) {
                                    info.setAnalysis(analysisInfo);
                                    break;
                                }
                            }
                            allAnalysisInfo.remove(info.getAnalysis());
                        }
                        audios.add(info);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Any failure while querying or reading rows is logged and ends the scan; the rows
            // collected so far are still returned.
            Logger.error("getSystemAudio.", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return audios;

    }


    /**
     * Sorts the given list in place and returns the same list, comparing only the first character
     * of each title by its char value. Uppercase therefore sorts before lowercase: "apple" (97)
     * comes after "Banana" (66). Titles that share a first character compare equal and keep their
     * input order, because Collections.sort is stable.
     */
    public static List<Audio> sortByTitle(List<Audio> audios) {
        Collections.sort(audios, new Comparator<Audio>() {
            @Override
            public int compare(Audio first, Audio second) {
                if (first.getTitle().charAt(0) > second.getTitle().charAt(0)) {
                    return 1;
                } else if (first.getTitle().charAt(0) == second.getTitle().charAt(0)) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
        return audios;
    }


    // 获取汉字转换成ASCII码
    public static AudioSource getInitialGroup(String text) {
        // TextLookup is first applied to the whole text; if it returns null, the group title
        // becomes "#".
        AudioSource group = new AudioSource();

        String first = TextLookup.lookupText(text);
        if (first != null && first != "") {
            // Otherwise each character is looked up on its own, and the uppercased first letter of
            // every non-empty result is appended to group.title in text order.
            String[] charSpellings = new String[text.length()];
            for (int j = 0; j < text.length(); j++) {
                String character = String.valueOf(text.charAt(j));
                charSpellings[j] = TextLookup.lookupText(character);
            }
            for (String charSpelling : charSpellings) {
                if (charSpelling.length() > 0) {
                    group.title += charSpelling.toUpperCase().charAt(0);
                }
            }
            // Only the first character of the built title is checked; anything outside A to Z
            // replaces the whole title with "#".
            if (group.title.toUpperCase().charAt(0) < 'A' || group.title.toUpperCase().charAt(0) > 'Z') {
                group.title = "#";
            }
        } else {
            group.title = "#";
        }

        return group;
    }

    /**
     * Looks the path up on the external volume first, and on the internal one only if that finds
     * nothing. It uses the extension-filtered query, so the file must exist and match a listed
     * extension. When the first match has no cached Analysis, a new one keyed by path with the
     * duration as endMs is inserted; that is the same pair queryAudiosFiltered matches on. An
     * existing analysis is left unchanged.
     */
    public static void saveEffectSettings(String filePath, double bpm, float beatOffset, int beatCount) {
        List<Audio> infoList = queryAudiosFiltered(EXTERNAL, filePath, false, null, null);
        if (infoList == null || infoList.size() == 0) {
            infoList = queryAudiosFiltered(INTERNAL, filePath, false, null, null);
        }
        if (infoList != null && infoList.size() > 0) {
            Audio info = infoList.get(0);
            if (info.getAnalysis() == null) {
                Analysis analysisInfo = new Analysis();
                analysisInfo.setEndMs(info.getDuration());
                analysisInfo.setKey(info.getPath());
                analysisInfo.setBpm(bpm);
                analysisInfo.setBeatOffset(beatOffset);
                analysisInfo.setBeatCount(beatCount);
                MusicInfoDao analysisDao = new MusicInfoDao(MyApp.getAppContext());
                analysisDao.insert(analysisInfo);
            }
        }
    }

    /**
     * Returns the audio file extensions used to filter the media store query.
     */
    public static String[] getExtensionFilters() {
        // Each entry becomes one "%."-prefixed LIKE argument in queryAudiosFiltered, so adding or
        // removing entries changes the clause and the argument count together.
        return new String[]{"", "", "", "", "", "", "", ""};
    }


    /**
     * Chooses the MIME type written by insertAudioRecord.
     */
    public static enum AudioFormat {
        M4A,
        MP3,
        WAV
    }


    /**
     * Registers an existing file as a music entry, with the app's name as artist and
     * recordingLength stored as DURATION as given. getContentUriForPath picks the internal or
     * external audio table from the path. Returns the new row's Uri, or null when the resolver
     * throws IllegalArgumentException; other exceptions reach the caller.
     */
    public static Uri insertAudioRecord(File audioFile, long recordingLength, AudioFormat audioFormat) {
        ContentValues values = new ContentValues();
        String mimeType = "";
        switch (audioFormat) {
            case M4A:
                mimeType = "";
                break;
            case MP3:
                mimeType = "";
                break;
            case WAV:
                mimeType = "";
                break;
        }

        // Concatenating with a string turns the CharSequence resource text into a String.
        String artistName = "" + MyApp.getAppContext().getResources().getText(R.string.app_name_common);

        values.put(MediaStore.MediaColumns.DATA, audioFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, audioFile.getName());
        values.put(MediaStore.MediaColumns.SIZE, audioFile.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.ARTIST, artistName);
        values.put(MediaStore.Audio.AudioColumns.DURATION, recordingLength);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

        //Insert it into the database
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(audioFile.getAbsolutePath());
        try {
            return MyApp.getAppContext().getContentResolver().insert(uri, values);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
