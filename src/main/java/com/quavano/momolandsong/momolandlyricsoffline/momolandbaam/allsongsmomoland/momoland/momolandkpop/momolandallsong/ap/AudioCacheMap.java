package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: url -> CacheItem. The service changes it on the main thread while the saver,
 * loader and updater read or fill it on their worker threads, so every access takes its lock.
 * State changes are reported to callback; files the map deletes are reported to listener.
 */
public class AudioCacheMap {
    /** Reports a file the map deleted (path of uri) and whether that worked. */
    public interface Listener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /** Stands for "no cache"; the service replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile because these are read without the lock. Callers copy them to a local before the
     * null check.
     */
    public volatile CacheBinding.Callback callback;
    public volatile Listener listener;
    /**
     * Guarded by this. The linked order makes save write the items in the order they were added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /**
     * The caller must hold the lock. An unknown url gets an empty item, so every setter adds an
     * entry.
     */
    private CacheItem itemOf(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return this.items.containsKey(uri);
    }

    /** A copy of the item, or an empty item for an unknown url. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        // A copy, so callers never change a shared item outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && item.isCached();
    }

    public synchronized String getPath(String uri) {
        CacheItem item = this.items.get(uri);
        // An unknown url gives "", never null.
        return item != null ? item.path : "";
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Only a real change of state reaches the callback, outside the lock. */
    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = itemOf(uri);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // The callback runs outside the lock, so it can call back into the map without blocking
        // the worker threads.
        CacheBinding.Callback callback = this.callback;
        if (callback != null) {
            callback.onStateChanged(uri, state);
        }
    }

    public synchronized void setSaved(String uri, boolean saved) {
        itemOf(uri).pinned = saved;
    }

    public synchronized void setProgress(String uri, int progress) {
        itemOf(uri).progress = progress;
    }

    public synchronized void setPath(String uri, String path) {
        itemOf(uri).path = path;
    }

    /** The app's own folder on external storage; it goes with the app when it is removed. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** One file per url in getDirectory, keeping the url's extension so players know the type. */
    public String makePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // A name-based UUID gives the same file name for the same url every time. For example, a
        // url ending in "song.mp3" gives "<uuid>.mp3", and a url without an extension gives the
        // bare UUID.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), extension.isEmpty() ? name : name + "." + extension).getPath();
    }

    /**
     * Puts other's items on top of these, except that an item without a file never replaces one
     * with a file. A replaced item's file at another path is deleted and reported to listener.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this lock is taken, so the
        // two locks are never held together.
        Map<String, CacheItem> incoming = other.snapshot();
        Map<String, String> orphans = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem mine = this.items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // A cached entry is never replaced by an uncached one.
                if (mine != null && mine.isCached() && !theirs.isCached()) {
                    continue;
                }
                // Only an old file that still exists at a different path is deleted. A file at the
                // same path now belongs to the incoming item.
                if (mine != null && mine.path.length() > 0 && !mine.path.equals(theirs.path)
                        && new File(mine.path).exists()) {
                    orphans.put(entry.getKey(), mine.path);
                }
                this.items.put(entry.getKey(), theirs);
            }
        }
        // Files are deleted and reported outside the lock.
        for (Map.Entry<String, String> orphan : orphans.entrySet()) {
            boolean success = new File(orphan.getValue()).delete();
            Listener listener = this.listener;
            if (listener != null) {
                listener.onFileDeleted(orphan.getKey(), orphan.getValue(), success);
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Adds the items of the app file fileName; a missing file throws FileNotFoundException. Stops
     * early when task is cancelled.
     */
    public void load(Context context, String fileName, CacheTask task) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of zero or less adds nothing. On cancel, the items already read stay in the
            // map.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String uri = in.readUTF();
                // The field order must match save: url, path, state name, pinned, progress. An
                // unknown state name throws IllegalArgumentException, and a short file throws
                // EOFException.
                CacheItem item = new CacheItem(in.readUTF(), CacheItem.CacheState.valueOf(in.readUTF()),
                        in.readBoolean(), in.readInt());
                // The lock is taken per item, so readers are not blocked for the whole load.
                synchronized (this) {
                    this.items.put(uri, item);
                }
            }
        }
    }

    /**
     * Writes the items to the app file fileName through a temporary file, so a cancelled or
     * failed save leaves the previous file whole. Returns false when task was cancelled.
     */
    public boolean save(Context context, String fileName, CacheTask task) throws IOException {
        // The file is written from a snapshot, so no lock is held during file I/O.
        Map<String, CacheItem> copy = snapshot();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName + ".tmp", Context.MODE_PRIVATE)))) {
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF cannot take null, so a missing path is stored as "".
                out.writeUTF(item.path != null ? item.path : "");
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        }
        File temporary = context.getFileStreamPath(fileName + ".tmp");
        // Cancellation is checked only after the whole file is written. A cancelled save removes
        // the temporary file and leaves the previous file in place.
        if (task.isCancelled()) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            return false;
        }
        // On failure the temporary file is left behind and the caller gets an IOException.
        if (!temporary.renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to write " + fileName);
        }
        return true;
    }
}
