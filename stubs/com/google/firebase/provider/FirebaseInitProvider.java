// Stand-in for Firebase common's init provider: created at process start, it records the startup time.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.StartupTime;

public class FirebaseInitProvider extends ContentProvider {
    private static volatile StartupTime startupTime;

    public static StartupTime getStartupTime() {
        return startupTime;
    }

    @Override
    public boolean onCreate() {
        // Only records the time. Firebase's own provider also initializes the default FirebaseApp
        // here.
        startupTime = new StartupTime(System.currentTimeMillis());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
