/*
 * Keeps entries keyed by uri, creates each one on its first write, and names each download after
 * the uri's MD5 under cacheDir. The binary file form (writeTo, readFrom) and the Parcel form
 * (writeToParcel, CREATOR) use the same field order, so adding a field means changing all four.
 * Status changes are the only changes reported to the listener.
 */
package com.melvevik.oussamaansalmane;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index held in memory: one CacheItem per uri. It travels whole to AudioCacheSaver and
 * back from AudioCacheLoader as a Parcelable; the listener stays behind. Screens change it from
 * background tasks, so access is synchronized.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /** Shared empty instance; no listener is ever attached to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Folder for downloaded files; the store has no Context, so AudioCacheService sets it. */
    static String cacheDir = "";

    /**
     * Insertion order is kept, so files and parcels list entries in the order they were first
     * touched.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private Listener listener;

    /**
     * Get-or-create used by every setter. Callers must hold the lock, except readFrom and CREATOR,
     * which fill a map no other thread sees yet.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String file) {
        final CacheItem item = items.get(file);
        // Unknown uris get CacheItem.empty() instead of null, so getStatus and getPath need no
        // null check.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setSize(String item, int size) {
        entry(item).size = size;
    }

    @Override
    public void setItemStatusAt(String item, int position, CacheItem.CacheState status) {
        // Not atomic: the two setters lock separately, so a reader can see the new size before the
        // new status.
        setSize(item, position);
        setStatus(item, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        final Listener target;
        synchronized (this) {
            final CacheItem item = entry(uri);
            // An unchanged status returns early, so setting the same state twice reports only
            // once.
            if (item.state == status)
                return;
            item.state = status;
            // The listener is read under the lock, so a concurrent setListener cannot swap it in
            // the middle of an update.
            target = listener;
        }
        // Called outside the lock: the listener broadcasts and calls the client.
        if (target != null)
            target.onStatusChanged(uri, status);
    }

    @Override
    public synchronized void setPath(String item, String path) {
        // Null is stored as "", so writeTo's writeUTF and getPath never see null.
        entry(item).path = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String item, boolean value) {
        entry(item).downloaded = value;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String file) {
        final CacheItem item = items.get(file);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    /** Hex MD5 of the uri. */
    @Override
    public String getCacheKey(String uri) {
        try {
            final StringBuilder key = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, giving a 32-character key, and
            // %02x keeps leading zeros: byte 0x05 gives "05".
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8")))
                key.append(String.format("%02x", b));
            return key.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // Used if MD5 or UTF-8 is unavailable: the hex of String.hashCode, at most eight
            // characters.
            return Integer.toHexString(uri.hashCode());
        }
    }

    /** The cache folder, the uri's key and the extension of the uri's file name, if it has one. */
    @Override
    public String generatePath(String uri) {
        final String name = Uri.parse(uri).getLastPathSegment();
        // For .../song.mp3 the path ends in key + ".mp3". For .../stream, .../a.backup123 or a uri
        // with no path segment, no extension is added.
        final int dot = name != null ? name.lastIndexOf('.') : -1;
        final String extension = dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}") ? name.substring(dot) : "";
        return new File(getCacheDirPath(), getCacheKey(uri) + extension).getPath();
    }

    /** Writes the entries as the cache file holds them. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Count first, then for each entry its uri, downloaded flag, state name, path and size.
        // readFrom must read in this same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeInt(item.size);
        }
    }

    /** Reads a map written by writeTo. */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or below reads no entries. A truncated file throws EOFException, an
        // IOException.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.entry(in.readUTF());
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a state name the enum lacks.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.size = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // Written as 1 or 0 because the reader compares against 0.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeString(item.path);
            dest.writeInt(item.size);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            // Reads in the same order as writeToParcel; the new map starts with no listener.
            for (int count = source.readInt(); count > 0; count--) {
                final CacheItem item = map.entry(source.readString());
                item.downloaded = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.path = source.readString();
                item.size = source.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
