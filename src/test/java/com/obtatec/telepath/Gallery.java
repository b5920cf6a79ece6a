/*
 * The device's media store, as far as the app reads it: the DATA column (the file path) of a
 * picture picked in the gallery. The host registers it for the authority "media".
 */
package com.obtatec.telepath;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Gallery extends ContentProvider {

    private static final List<String> sPaths = new ArrayList<String>();

    /**
     * Puts a picture into the gallery and returns the Uri that a pick answers with.
     */
    public static synchronized Uri add(File picture) {
        sPaths.add(picture.getPath());
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sPaths.size());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
        synchronized (Gallery.class) {
            cursor.addRow(new Object[] { sPaths.get((int) ContentUris.parseId(uri) - 1) });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
