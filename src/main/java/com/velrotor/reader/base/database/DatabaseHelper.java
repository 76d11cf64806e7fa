/*
 * Opens reader.db at schema version 1 and reads a catalog's sections from its one sections table.
 * Callers get the helper through getDatabaseHelper, which caches one instance and builds a fresh
 * one when ContextHolder's context changes. getSections then queries that table by catalog id.
 */
package com.velrotor.reader.base.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrotor.reader.base.ContextHolder;
import com.velrotor.reader.base.model.Catalog;
import com.velrotor.reader.base.model.Section;

import java.util.ArrayList;
import java.util.List;

/** The app's SQLite database. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, "reader.db", null, 1);
        this.context = context;
    }

    /** One helper per application context held by ContextHolder. */
    public static synchronized DatabaseHelper getDatabaseHelper() {
        Context context = ContextHolder.getInstance().getContext();
        // This is a reference comparison, so a new helper is built whenever ContextHolder holds a
        // different context object, for example after init runs again.
        if (instance == null || instance.context != context) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sections (catalog_id INTEGER, number INTEGER, name TEXT, first_page INTEGER, last_page INTEGER)");
    }

    /**
     * Only version 1 is passed to the constructor, so no upgrade step runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Section> getSections(Catalog catalog) {
        List<Section> sections = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT number, name, first_page, last_page FROM sections WHERE catalog_id = ? ORDER BY number",
                new String[]{String.valueOf(catalog.getCatalogId())})) {
            while (cursor.moveToNext()) {
                // Column indexes follow the SELECT order: number, name, first_page, last_page.
                // Rows arrive sorted by number, and a catalog with no rows gives an empty list.
                sections.add(new Section(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
            }
        }
        return sections;
    }
}
