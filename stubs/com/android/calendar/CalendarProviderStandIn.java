// Stand-in for the device's calendar provider (authority com.android.calendar), a system app on a
// phone: a small ContentProvider over SQLite with the Events and Reminders tables that CalebdarPlug
// uses. The start and the tests register it with Robolectric.setupContentProvider; the app's
// manifest never names it.
package com.android.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

public class CalendarProviderStandIn extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Events.CALENDAR_ID + " INTEGER NOT NULL, " + Events.TITLE + " TEXT, "
                        + Events.DESCRIPTION + " TEXT, " + Events.DTSTART + " INTEGER NOT NULL, "
                        + Events.DTEND + " INTEGER, " + Events.ALL_DAY + " INTEGER, "
                        + Events.EVENT_TIMEZONE + " TEXT NOT NULL, " + Events.EVENT_LOCATION + " TEXT, "
                        + Events.HAS_ALARM + " INTEGER, " + Events.CUSTOM_APP_PACKAGE + " TEXT, "
                        + Events.CUSTOM_APP_URI + " TEXT, " + Events.RRULE + " TEXT)");
                db.execSQL("CREATE TABLE Reminders (" + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Reminders.EVENT_ID + " INTEGER NOT NULL, " + Reminders.MINUTES + " INTEGER, "
                        + Reminders.METHOD + " INTEGER)");
                // As on the device, removing an event removes its reminders.
                db.execSQL("CREATE TRIGGER events_cleanup AFTER DELETE ON Events BEGIN DELETE FROM Reminders WHERE "
                        + Reminders.EVENT_ID + " = old." + Events._ID + "; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table that the URI's first segment names: events or reminders. */
    private static String table(Uri uri) {
        switch (uri.getPathSegments().get(0)) {
            case "events":
                return "Events";
            case "reminders":
                return "Reminders";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** A URI that ends in a row id selects that row; a table's URI keeps the caller's selection. */
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? Events._ID + " = ?" : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 1 ? new String[]{uri.getLastPathSegment()} : selectionArgs;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    @Override
    public void shutdown() {
        helper.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
