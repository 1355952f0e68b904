/*
 * Reads the device's audio entries from MediaStore on a background executor and hands them to a
 * Flutter MethodChannel result on the main thread. query submits a task that runs read, which
 * walks a title-sorted cursor and builds one map per row; success or failure is then posted
 * through the main-looper Handler. The volatile closed flag is shared by all three paths: close
 * sets it, drops queued tasks and shuts the executor down, and from then on read stops early and
 * results not yet delivered are dropped.
 */
package com.milelin.st_media_stream;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 查询设备端的音乐文件列表
 */
public final class AudioMediaQuery implements AutoCloseable {
    private final Context context;
    private final ThreadPoolExecutor worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean closed;

    /**
     * The executor is used as given and close shuts it down, so it belongs to this object
     * afterwards; the context is reduced to the application context so no Activity is kept alive
     * by the stored reference.
     */
    public AudioMediaQuery(Context context, ThreadPoolExecutor worker) {
        this.context = context.getApplicationContext();
        this.worker = worker;
    }

    public AudioMediaQuery(Context context) {
        // Default executor has one thread and a queue of 8 with AbortPolicy: with one query
        // running and 8 waiting, a tenth call is rejected and reported through fail.
        this(context, new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(8), new ThreadPoolExecutor.AbortPolicy()));
    }

    public void query(MethodChannel.Result result) {
        // After close the call returns without answering result at all, not even with an error.
        if (closed) return;
        try {
            worker.execute(() -> {
                try {
                    List<Map<String, Object>> items = read();
                    // Flutter result methods must run on the platform main thread, so the list
                    // built on the worker is handed over by posting.
                    main.post(() -> {
                        // Rechecked here because close can run between read finishing and this
                        // posted task executing.
                        if (closed) return;
                        result.success(items);
                    });
                } catch (Exception e) {
                    // Any exception from read, such as a missing column or a permission denial
                    // from the content resolver, becomes an error reply.
                    fail(result, e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) {
            // Raised synchronously when the queue is full or the executor is already shut down.
            fail(result, e.getMessage());
        }
    }

    private void fail(MethodChannel.Result result, String message) {
        main.post(() -> {
            if (closed) return;
            // The error code is fixed for every failure; message can be null when the exception
            // carried none.
            result.error("AUDIO_UTILS_ERROR", message, null);
        });
    }

    private List<Map<String, Object>> read() {
        List<Map<String, Object>> items = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE
        };
        String sort = MediaStore.Audio.Media.TITLE + " ASC";
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, sort)) {
            // A null cursor yields an empty list, which query reports as success rather than as an
            // error.
            if (cursor == null) return items;
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
            int artistIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
            int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            int durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
            // Checking closed per row lets close end a long scan; the partial list is then
            // discarded by the posted closed check.
            while (!closed && cursor.moveToNext()) {
                Map<String, Object> item = new HashMap<>();
                item.put("id", cursor.getLong(idIndex));
                item.put("title", cursor.getString(titleIndex));
                item.put("artist", cursor.getString(artistIndex));
                item.put("path", cursor.getString(pathIndex));
                item.put("duration", cursor.getLong(durationIndex));
                item.put("size", cursor.getLong(sizeIndex));
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void close() {
        closed = true;
        // Clearing first means queued queries never start and never answer; shutdown lets a
        // running task finish, and read exits at its next row check.
        worker.getQueue().clear();
        worker.shutdown();
    }
}
