/*
 * Keeps per-url cache entries (file name, status, pinned flag, size) in an access-ordered
 * LinkedHashMap, so reading or creating an entry moves it to the end and the front always holds
 * the least recently used one. Every setter goes through entry(), which creates missing entries
 * and then trims to maxSize, deleting evicted files and reporting each deletion to the
 * DeleteCallback. Status changes reach the StatusListener only when the value actually changes.
 * load and save copy the entries to and from a JSON array in app-private storage, and both stop
 * early once the CancelHandle reports cancellation.
 */
package com.ixlerel.dev5820.app645061;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by url, at most a given number: past it, the entry used longest
 * ago goes, with its file. The files are in one directory on the shared storage; the entries are
 * saved to and loaded from a JSON file in the app's files. Safe to use from several threads.
 */
public class AudioCacheMap {

    /**
     * Called once for each evicted entry whose file existed, with the url, the file's full path
     * and the result of File.delete().
     */
    public interface DeleteCallback {
        void onDeleted(String url, String path, boolean deleted);
    }

    /** A map that keeps nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both are called while the map's lock is held, on the thread that made the change.
     */
    public DeleteCallback deleteCallback;
    public StatusListener statusListener;

    private final int maxSize;
    /**
     * The third argument, true, selects access order: get and put move the entry to the end, which
     * is what lets trim() evict from the front.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creating an entry can evict another; with maxSize 0, as in EMPTY, the new item is removed at
     * once and the caller's changes to it are not kept.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            trim();
        }
        return item;
    }

    /**
     * Removes entries from the front (least recently used) until the size is at most maxSize. For
     * example, with maxSize 2 and entries a, b, a get on a reorders them to b, a; adding c then
     * evicts b.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxSize && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            // Entries without a file name, or whose file is already gone, are dropped without
            // calling the callback.
            if (entry.getValue().fileName.length() > 0) {
                File file = new File(getDirectory(), entry.getValue().fileName);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDeleted(entry.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * For an unknown url this returns CacheItem.empty() and adds nothing, but for a known url
     * items.get also moves the entry to the most recently used end.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        return getItem(url).status;
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).pinned;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /**
     * A file name for the url, told apart from other urls' files of the same name.
     */
    public String makeFilename(String url) {
        // Prefixing the hex hashCode keeps two urls that end in the same file name apart; a url
        // whose hashCode is 255 gets "ff-" followed by the guessed name.
        return Integer.toHexString(url.hashCode()) + "-" + URLUtil.guessFileName(url, null, null);
    }

    public synchronized void setFilename(String url, String fileName) {
        entry(url).fileName = fileName;
    }

    /**
     * Records the url's file, given by its path in the cache directory.
     */
    public synchronized void setPath(String url, String path) {
        // Only the last path segment is stored; getCachedPath rebuilds the full path against
        // getDirectory().
        entry(url).fileName = new File(path).getName();
    }

    public synchronized String getCachedPath(String url) {
        String fileName = getItem(url).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** Where a download of the url is written before it is complete. */
    public synchronized String getTempPath(String url) {
        String path = getCachedPath(url);
        // An entry with no file name gets "" here as well, not ".part".
        return path.length() > 0 ? path + ".part" : "";
    }

    public synchronized void setCached(String url, boolean cached) {
        entry(url).pinned = cached;
    }

    public synchronized void setSize(String url, int size) {
        entry(url).size = size;
    }

    public synchronized void setSizeAndStatus(String url, int size, CacheItem.CacheState state) {
        setSize(url, size);
        setStatus(url, state);
    }

    public synchronized void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item = entry(url);
        // Setting the same status again changes nothing and notifies nobody.
        if (item.status != state) {
            item.status = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, state);
            }
        }
    }

    /**
     * Adds the other map's entries for urls that this one does not hold.
     */
    public void merge(AudioCacheMap other) {
        // Copying under the other map's lock and only then taking this map's lock means the two
        // locks are never held together. The CacheItem objects are shared between the maps, not
        // copied.
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // Urls already held here keep their own entries; new ones are appended in the
                    // other map's access order, so trim() evicts them before existing entries.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            trim();
        }
    }

    /**
     * Adds the entries of the file, unless cancelled first.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void load(Context context, String filename, CancelHandle cancelHandle) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is missing, which the loader
        // reports as FILE_NOT_FOUND.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; cancellation is
            // checked before each further read.
            for (int n = in.read(buffer); n > 0 && !cancelHandle.isCancelled(); n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        }
        // After a cancel, partial bytes are thrown away and the map is left unchanged.
        if (cancelHandle.isCancelled()) {
            return;
        }
        try {
            JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject json = entries.getJSONObject(i);
                    // Going through entry() overwrites an existing entry field by field and counts
                    // new ones against maxSize, so a file with more entries than maxSize keeps
                    // only the last ones.
                    CacheItem item = entry(json.getString("url"));
                    item.fileName = json.getString("fileName");
                    item.status = CacheItem.CacheState.valueOf(json.getString("status"));
                    item.pinned = json.getBoolean("pinned");
                    item.size = json.getInt("size");
                }
            }
        } catch (JSONException e) {
            throw new IOException("Not an audio cache file: " + filename, e);
        }
    }

    /**
     * Writes the entries to the file, unless cancelled first.
     */
    public void save(Context context, String filename, CancelHandle cancelHandle) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    entries.put(new JSONObject()
                            .put("url", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("status", item.status.name())
                            .put("pinned", item.pinned)
                            .put("size", item.size));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write " + filename, e);
        }
        if (cancelHandle.isCancelled()) {
            return;
        }
        // MODE_PRIVATE replaces any earlier file; nothing is written when the save was cancelled
        // after the JSON was built.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes("UTF-8"));
        }
    }
}
