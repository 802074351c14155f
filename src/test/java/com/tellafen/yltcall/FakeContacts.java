/*
 * Answers contacts queries with fixed rows for one person, contact id 7. A path under
 * /phone_lookup/ gives the display name only for MOBILE's bare digits. A path under /contacts/
 * gives id 7, flagged as having a phone number. Any other path gives contact 7's home and mobile
 * rows when the first selection argument is "7", and no rows otherwise. The write methods change
 * nothing.
 */
package com.tellafen.yltcall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** Test data: the phone's contacts, one person with a home and a mobile number. */
public class FakeContacts extends ContentProvider {
    static final String NAME = "张三";
    static final String MOBILE = "138-0000-0077";

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        if (path.startsWith("/phone_lookup/")) {
            MatrixCursor c = new MatrixCursor(new String[] {"display_name"});
            // Dashes are removed before comparing, so "13800000077" finds the name and
            // "138-0000-0077" as written gives an empty cursor.
            if (uri.getLastPathSegment().equals(MOBILE.replace("-", ""))) c.addRow(new Object[] {NAME});
            return c;
        }
        if (path.startsWith("/contacts/")) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "has_phone_number"});
            c.addRow(new Object[] {"7", 1});
            return c;
        }
        MatrixCursor c = new MatrixCursor(new String[] {"data1", "data2"});
        if ("7".equals(args[0])) {
            c.addRow(new Object[] {"010-1234", 1});
            // data2 holds the platform's phone types, 1 for home and 2 for mobile, so a reader
            // that wants the mobile number gets MOBILE rather than "010-1234".
            c.addRow(new Object[] {MOBILE, 2});
        }
        return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
