// Stands in for the download library: the database manager, the download records in SQLite.
package com.tonyodev.fetch2.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import downloader.engine.api.DownloadItem;
import downloader.engine.api.DownloadStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchDatabaseManager extends SQLiteOpenHelper {

    public FetchDatabaseManager(Context context, String namespace) {
        super(context, "downloads-" + namespace + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE downloads (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, file TEXT,"
                + " grp INTEGER, status TEXT, downloaded INTEGER, total INTEGER, created INTEGER,"
                + " priority INTEGER, retries INTEGER, headers TEXT, slices TEXT)");
    }

    /**
     * The schema is fixed at version 1 and an upgrade does nothing in this stub, whereas the
     * library's own download database carries migrations from one schema version to the next.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The download saved for that file, or null. */
    public DownloadItem getByFile(String filePath) {
        List<DownloadItem> found = find("file = ? COLLATE NOCASE", filePath);
        return found.isEmpty() ? null : found.get(0);
    }

    public DownloadItem get(int id) {
        List<DownloadItem> found = find("id = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The downloads that match, highest priority first, then oldest first. */
    public List<DownloadItem> find(String where, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) values[i] = String.valueOf(args[i]);
        List<DownloadItem> found = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("downloads", null, where, values, null, null, "priority DESC, id")) {
            while (c.moveToNext()) {
                DownloadItem d = new DownloadItem();
                d.id = c.getInt(c.getColumnIndexOrThrow("id"));
                d.url = c.getString(c.getColumnIndexOrThrow("url"));
                d.file = c.getString(c.getColumnIndexOrThrow("file"));
                d.group = c.getInt(c.getColumnIndexOrThrow("grp"));
                d.status = DownloadStatus.valueOf(c.getString(c.getColumnIndexOrThrow("status")));
                d.downloaded = c.getLong(c.getColumnIndexOrThrow("downloaded"));
                d.total = c.getLong(c.getColumnIndexOrThrow("total"));
                d.created = c.getLong(c.getColumnIndexOrThrow("created"));
                d.priority = c.getInt(c.getColumnIndexOrThrow("priority"));
                d.retries = c.getInt(c.getColumnIndexOrThrow("retries"));
                JSONObject headers = new JSONObject(c.getString(c.getColumnIndexOrThrow("headers")));
                for (Iterator<String> names = headers.keys(); names.hasNext(); ) {
                    String name = names.next();
                    d.headers.put(name, headers.getString(name));
                }
                String slices = c.getString(c.getColumnIndexOrThrow("slices"));
                if (slices != null) {
                    String[] parts = slices.split(",");
                    d.slices = new long[parts.length];
                    for (int i = 0; i < parts.length; i++) d.slices[i] = Long.parseLong(parts[i]);
                }
                found.add(d);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    /** Inserts the download (giving it its id) or updates it. */
    public void save(DownloadItem download) {
        DownloadItem d = download.copy();
        ContentValues v = progress(d);
        v.put("url", d.url);
        v.put("file", d.file);
        v.put("grp", d.group);
        v.put("status", d.status.name());
        v.put("created", d.created);
        v.put("priority", d.priority);
        v.put("retries", d.retries);
        v.put("headers", new JSONObject(d.headers).toString());
        if (d.id == 0) {
            download.id = (int) getWritableDatabase().insertOrThrow("downloads", null, v);
        } else {
            getWritableDatabase().update("downloads", v, "id = ?", new String[]{String.valueOf(d.id)});
        }
    }

    /** Saves only how far the download got. */
    public void saveProgress(DownloadItem download) {
        DownloadItem d = download.copy();
        getWritableDatabase().update("downloads", progress(d), "id = ?", new String[]{String.valueOf(d.id)});
    }

    public void delete(int id) {
        getWritableDatabase().delete("downloads", "id = ?", new String[]{String.valueOf(id)});
    }

    private static ContentValues progress(DownloadItem d) {
        ContentValues v = new ContentValues();
        v.put("downloaded", d.downloaded);
        v.put("total", d.total);
        StringBuilder slices = new StringBuilder();
        if (d.slices != null) {
            for (long done : d.slices) slices.append(slices.length() > 0 ? "," : "").append(done);
        }
        v.put("slices", d.slices == null ? null : slices.toString());
        return v;
    }
}
