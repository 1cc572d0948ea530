/*
 * A stateless splitter with one shared, eagerly created instance; search does all the work.
 */
package com.lordavia.audiofitplus.util;

import java.util.ArrayList;

/**
 * Splits text into lookup entries for the initials of a title: each run of characters between
 * white space is one entry whose text is the run itself (Latin text spells itself; no pinyin
 * table is bundled, so other scripts also stand as written). White space gives no entry.
 */
public class LookupTable {
    private static final LookupTable instance = new LookupTable();

    public static class LookupEntry {
        public String text;

        LookupEntry(String text) {
            this.text = text;
        }
    }

    public static LookupTable getInstance() {
        return instance;
    }

    public ArrayList<LookupEntry> search(String input) {
        ArrayList<LookupEntry> entries = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        // The loop runs one step past the end so the last run is flushed there, just as at white
        // space. For example, " Hey  you" gives "Hey" and "you", and an empty input gives an empty
        // list.
        for (int i = 0; i <= input.length(); i++) {
            if (i == input.length() || Character.isWhitespace(input.charAt(i))) {
                if (run.length() > 0) entries.add(new LookupEntry(run.toString()));
                // Resetting at every white space also absorbs repeated spaces, since an empty run
                // adds nothing.
                run.setLength(0);
            } else {
                run.append(input.charAt(i));
            }
        }
        return entries;
    }
}
