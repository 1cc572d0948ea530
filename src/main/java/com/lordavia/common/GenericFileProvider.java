/*
 * Maps content URIs under one static authority directly onto filesystem paths. getUriForFile
 * builds such a URI from a File and uriToPath reverses it. openFile, query and getType then serve
 * the file at that path, while insert, update and delete do nothing. The authority is process-wide
 * state that MyApp.onCreate sets through setAuthority.
 */
package com.lordavia.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GenericFileProvider extends ContentProvider {
    /**
     * Shared by every instance and by the static helpers. It decides which URIs uriToPath accepts.
     */
    private static String authority;

    public static Uri getUriForFile(final File file, final String authority) {
        String unSafeUri = null;
        try {
            unSafeUri = "content://" + authority + Uri.fromFile(file).toString().substring("file://".length());
        } catch (final Exception e) {
            // The fallback inserts its own "/" before the absolute path, so this form has a double
            // slash after the authority.
            return Uri.parse("content://" + authority + "/" + file.getAbsolutePath());
        }
        return Uri.parse(unSafeUri);
    }

    public static void setAuthority(String authority) {
        GenericFileProvider.authority = authority;
    }

    public static String getAuthority() {
        return authority;
    }

    private static String uriToPath(final Uri uri) {
        final String uriString = uri.toString();
        if (!uriString.startsWith("content://" + authority)) return null;
        return uri.getPath();
    }

    @Override
    @Nullable
    public String getType(@NonNull final Uri uri) {
        final String path = uriToPath(uri);
        return getMimeTypeFromPath(path);
    }

    public static String getMimeTypeFromPath(String path) {
        final File file = new File(path);
        // The extension is taken after the last dot of the file name, so "song.mp3" gives "mp3"
        // and "a.tar.gz" gives "gz". MimeTypeMap can return null for an extension it does not
        // know.
        String name = file.getName();
        int lastIndex = name.lastIndexOf('.');
        if(lastIndex != -1) {
            String ext = name.substring(lastIndex + 1);
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        // Only a name with no dot reaches this wildcard type.
        return "*/*";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        String path;
        try {
            path = uriToPath(uri);
        } catch (Exception e) {
            throw new FileNotFoundException("Failed to find uri: " + uri.toString());
        }
        // The mode is converted before the path is checked, so an unknown mode throws
        // IllegalArgumentException even for a foreign URI.
        final int ourMode = toParcelFileMode(mode);
        if (path == null) {
            throw new FileNotFoundException("No file found: " + path);
        } else {
            final File file = new File(path);
            if (file.exists()) {
                return ParcelFileDescriptor.open(file, ourMode);
            } else {
                // A missing file is an error only for plain "r". Every other accepted mode,
                // including "rw", first creates an empty file and then opens it.
                if ("r".equals(mode)) throw new FileNotFoundException("No file found: " + path);
                try {
                    if (file.createNewFile()) {
                        return ParcelFileDescriptor.open(file, ourMode);
                    } else {
                        throw new FileNotFoundException("create file failed : " + path);
                    }
                } catch (IOException e) {
                    throw new FileNotFoundException("create file failed : " + path);
                }
            }
        }
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }

    private static int toParcelFileMode(String mode) {
        int parcelMode;
        // Mapping: "r" is read-only, "w" and "wt" are write plus create plus truncate, "wa"
        // appends, "rw" is read-write plus create, and "rwt" also truncates. Any other string
        // throws IllegalArgumentException.
        if ("r".equals(mode)) {
            parcelMode = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if (!"w".equals(mode) && !"wt".equals(mode)) {
            if ("wa".equals(mode)) {
                parcelMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
            } else if ("rw".equals(mode)) {
                parcelMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
            } else {
                if (!"rwt".equals(mode)) {
                    throw new IllegalArgumentException("Invalid mode: " + mode);
                }

                parcelMode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
            }
        } else {
            parcelMode = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
        }

        return parcelMode;
    }

    @Override
    public Cursor query(final Uri uri, String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final String path = uriToPath(uri);
        // With no projection the cursor gets path, type, name, size, modified time, album and
        // artist columns. Album and artist always come back null through the last branch.
        if (projection == null || projection.length == 0) {
            projection = new String[]{
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.DATE_MODIFIED,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
            };
        }
        final MatrixCursor cursor = new MatrixCursor(projection);
        // A foreign URI, a missing file or a directory gives a cursor with the requested columns
        // and no rows.
        if (path == null) return cursor;
        final File file = new File(path);
        if (!file.exists() || file.isDirectory()) return cursor;
        final MatrixCursor.RowBuilder builder = cursor.newRow();
        // With no separator, start is 0 and the whole path is the name. A path ending in a
        // separator throws.
        final int start = path.lastIndexOf(File.separatorChar) + 1;
        if (start >= path.length()) throw new RuntimeException("No file name specified: " + path);
        final String name = start > 0 ? path.substring(start) : path;
        final String mimeType = getType(uri);
        final long size = file.length();
        // lastModified is in milliseconds, so dividing by 1000 gives seconds; 1500000000000 ms
        // becomes 1500000000.
        final long date = file.lastModified() / 1000;
        int index = 0;
        final int length = projection.length;
        while (index < length) {
            final String column = projection[index];
            if (column.equals(MediaStore.MediaColumns.DATA)) {
                builder.add(path);
            } else if (column.equals(MediaStore.MediaColumns.MIME_TYPE)) {
                builder.add(mimeType);
            } else if (column.equals(MediaStore.MediaColumns.DISPLAY_NAME)) {
                builder.add(name);
            } else if (column.equals(MediaStore.MediaColumns.SIZE)) {
                if (size >= 0L) builder.add(size);
                else builder.add(null);
            } else if (column.equals(MediaStore.MediaColumns.DATE_MODIFIED)) {
                if (date >= 0L) builder.add(date);
                else builder.add(date);
            } else {
                // Columns this provider does not know are still filled, with null, so every row
                // keeps the projection's width.
                builder.add(null);
            }
            index++;
        }
        return cursor;
    }
}
