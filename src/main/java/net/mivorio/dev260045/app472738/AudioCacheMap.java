package net.mivorio.dev260045.app472738;

import android.os.Environment;
import android.webkit.URLUtil;

import net.mivorio.dev260045.app472738.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one {@link CacheItem} per track URI. Every change is told to the status
 * listener, which marks the cache for saving. The methods are synchronized because the station
 * screens, the saver and the updater use the map from worker threads.
 */
public class AudioCacheMap
{
    public interface FileDeleteListener
    {
        void onFileDeleted(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Cache file format: this number, the entry count, then key, fileName, saved, state, progress. */
    private static final int FORMAT = 0x41430001;

    private final Map<String, CacheItem> items = new HashMap<>();
    StatusListener statusListener;
    FileDeleteListener fileDeleteListener;

    public AudioCacheMap(FileDeleteListener fileDeleteListener)
    {
        this.fileDeleteListener = fileDeleteListener;
    }

    public synchronized boolean contains(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    /** A copy of the entry, or an empty entry when there is none. */
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem result = CacheItem.empty();
        CacheItem item = uri != null ? items.get(uri) : null;
        if (item != null)
            copy(item, result);
        return result;
    }

    public synchronized CacheState getState(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.state : CacheState.NONE;
    }

    public void setState(String uri, CacheState state)
    {
        CacheItem item;
        synchronized (this)
        {
            item = entry(uri);
            if (item == null || item.state == state)
                return;
            item.state = state;
        }
        changed(uri, state);
    }

    public void setSaved(String uri, boolean saved)
    {
        CacheState state;
        synchronized (this)
        {
            CacheItem item = entry(uri);
            if (item == null || item.saved == saved)
                return;
            item.saved = saved;
            state = item.state;
        }
        changed(uri, state);
    }

    public void setProgress(String uri, int progress)
    {
        CacheState state;
        synchronized (this)
        {
            CacheItem item = entry(uri);
            if (item == null || item.progress == progress)
                return;
            item.progress = progress;
            state = item.state;
        }
        changed(uri, state);
    }

    public void setPath(String uri, String path)
    {
        CacheState state;
        synchronized (this)
        {
            CacheItem item = entry(uri);
            if (item == null || item.fileName.equals(path != null ? path : ""))
                return;
            item.fileName = path != null ? path : "";
            state = item.state;
        }
        changed(uri, state);
    }

    /** True when the entry is kept and names a file (whether the file is still there is not checked). */
    public synchronized boolean isInCache(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.saved && item.fileName.length() > 0;
    }

    /**
     * The file of the entry keyed by the argument, or else the argument itself taken as a file
     * name; a relative name is resolved against {@link #getDirectory()}. Never null.
     */
    public synchronized String getCachedPath(String uriOrFileName)
    {
        if (uriOrFileName == null)
            return "";
        CacheItem item = items.get(uriOrFileName);
        String name = item != null ? item.fileName : uriOrFileName;
        if (name.length() == 0 || new File(name).isAbsolute())
            return name;
        return new File(getDirectory(), name).getPath();
    }

    /** The app's own music folder on external storage. */
    public String getDirectory()
    {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        return dir.getPath();
    }

    /** A file path of its own for the URI: its hash, then the file name the URL suggests. */
    public String createPath(String uri)
    {
        String name = URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), String.format("%08x_%s", uri.hashCode(), name)).getPath();
    }

    /**
     * Folds other (the newer map) into this one: other's entries win, except that an entry kept
     * here is never replaced by one that is not kept, so its file is not lost.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> others = other.snapshot();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : others.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.saved || entry.getValue().saved)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Reads a map written by {@link #writeTo(File)}. */
    static AudioCacheMap readFrom(File file) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            if (in.readInt() != FORMAT)
                throw new IOException("Not an audio cache file: " + file);
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.saved = in.readBoolean();
                item.state = CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Bad audio cache file: " + file, e);
        }
        return map;
    }

    /**
     * Writes the map to a temporary file beside file and then renames it over file, so a crash
     * while writing leaves the last saved file whole.
     */
    void writeTo(File file) throws IOException
    {
        Map<String, CacheItem> entries = snapshot();
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try
        {
            FileOutputStream stream = new FileOutputStream(temp);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream)))
            {
                out.writeInt(FORMAT);
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries.entrySet())
                {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeBoolean(item.saved);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
                out.flush();
                stream.getFD().sync();
            }
            if (!temp.renameTo(file))
                throw new IOException("Unable to rename " + temp + " to " + file);
        }
        finally
        {
            temp.delete();
        }
    }

    private synchronized Map<String, CacheItem> snapshot()
    {
        Map<String, CacheItem> result = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = new CacheItem();
            copy(entry.getValue(), item);
            result.put(entry.getKey(), item);
        }
        return result;
    }

    /** The entry for uri, made when missing; null for a null or empty uri. */
    private CacheItem entry(String uri)
    {
        if (uri == null || uri.length() == 0)
            return null;
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheState state)
    {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    private static void copy(CacheItem from, CacheItem to)
    {
        to.saved = from.saved;
        to.state = from.state;
        to.fileName = from.fileName;
        to.progress = from.progress;
    }
}
