// Stand-in for the device's media store provider (authority "media"): lists the audio files of the folder set by -Dmedia.audio.dir.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Answers queries on the audio media table ({@code external/audio/media}): one row per audio file
 * of the folder, title from the file name, duration from the file's header where the JDK can read
 * it (WAV, AIFF, AU), else 0. No folder set: no rows. Other tables: no cursor.
 */
public class MediaProvider extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE};
    private static final List<String> AUDIO = Arrays.asList("wav", "mp3", "m4a", "aac", "flac", "ogg", "amr", "aif", "aiff", "au");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The selection and selectionArgs are ignored, so every listed file comes back, unlike the
        // real provider, which filters rows by them as a SQL WHERE clause.
        if (!uri.getPath().endsWith("/audio/media")) return null;
        List<Object[]> rows = new ArrayList<>();
        String dir = System.getProperty("media.audio.dir");
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                int dot = name.lastIndexOf('.');
                if (!file.isFile() || dot <= 0 || !AUDIO.contains(name.substring(dot + 1).toLowerCase())) continue;
                // The artist is always MediaStore.UNKNOWN_STRING, and ids are positions in name
                // order, so they shift when files are added; the real provider reads artists from
                // tags and keeps stable row ids.
                rows.add(new Object[] {(long) rows.size() + 1, name.substring(0, dot), MediaStore.UNKNOWN_STRING,
                        file.getAbsolutePath(), duration(file), file.length()});
            }
        }
        if (sortOrder != null) {
            // "<column> [ASC|DESC]"
            String[] order = sortOrder.trim().split("\\s+");
            int column = Arrays.asList(COLUMNS).indexOf(order[0]);
            Comparator<Object[]> byColumn = Comparator.comparing(row -> (Comparable) row[column]);
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("DESC") ? byColumn.reversed() : byColumn);
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int index = Arrays.asList(COLUMNS).indexOf(columns[i]);
                values[i] = index < 0 ? null : row[index];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static long duration(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            float rate = format.getFormat().getFrameRate();
            return format.getFrameLength() > 0 && rate > 0 ? (long) (format.getFrameLength() * 1000L / rate) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
