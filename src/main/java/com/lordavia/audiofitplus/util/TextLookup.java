/*
 * Turns text into the concatenated text of its LookupTable search matches, returning null for null
 * or empty input and an empty string when nothing matches.
 */
package com.lordavia.audiofitplus.util;

import android.text.TextUtils;

import java.util.ArrayList;

public class TextLookup {

    public static String lookupText(String text) {
        if(TextUtils.isEmpty(text)) {
            return null;
        }
        // Stays empty when the search returns no entries; otherwise matched entries' text is
        // joined in search order with no separator.
        String result = "";
        ArrayList<LookupTable.LookupEntry> entries = LookupTable.getInstance().search(text);
        if(entries.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (LookupTable.LookupEntry lookupEntry : entries) {
                stringBuilder.append(lookupEntry.text);
            }
            result = stringBuilder.toString();
        }
        return result;
    }

}
