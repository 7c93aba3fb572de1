package net.mivorio.dev260045.app472738;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A station's list of tracks with a cursor (the current index) and its play settings. The tracks
 * do not change after the list is built; the cursor and the settings do.
 */
public class Playlist
{
    public static enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public static enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public static enum AdvanceReason
    {
        MANUAL, AUTOMATIC
    }

    public static enum PlaylistSource
    {
        AUTOMATIC
    }

    /** Track type word of a .pls/.m3u URL that expanding turns into stream tracks */
    static final String TYPE_PLAYLIST = "playlist";

    private static final String TAG = "Playlist";
    private static final Random random = new Random();

    /** Class name of the owning activity */
    public final String id;
    /** "RadioN/radio_playlist_..." path, also the assets folder of the asset tracks */
    public final String folder;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    // Channel metadata that the playlist managers carry over when they expand a playlist
    public int currentPosition;
    public int lastPosition;
    public String publicUrl;
    public String sourceUrl;
    public String description, author, imageUrl, copyright, image, category, link, info, creator, artwork, websiteUrl, title, artworkUrl, annotation, website, subtitle, schedule, nameOverride, logoUrl, logoFile, label, imageName, genre, channelImageUrl, baseUrl, streamUrl, type, mode;
    public android.os.Bundle settings, options, extras, attributes;
    public long viewedAt, publicationDate, loadedAt, lastModifiedMillisecs, listsLastModifiedMillisecs;
    public int listVersions, globalListVersion;
    public String[] files, titles, descriptions, types;
    public String[] filesBase, titlesBase, descriptionsBase, trackTypesBase;

    private final List<AudioItem> items;
    private volatile int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> items)
    {
        this.id = id;
        this.folder = folder;
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
    }

    /** Called by the stations before they compare playlists; nothing to prepare. */
    public static void prepare()
    {
    }

    /** True when one of the tracks is a playlist URL, so the list must be expanded. Reads no network. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (TYPE_PLAYLIST.equals(types[i].trim()) && files[i].length() > 0)
                return true;
        }
        return false;
    }

    static AudioItem.Type typeOf(String word)
    {
        return AudioItem.Type.valueOf(word.trim().toUpperCase(Locale.ROOT));
    }

    public int size()
    {
        return items.size();
    }

    /** Returns the track at index, or null for a bad index. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Returns the current index, -1 for none. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** Returns the uri of the track at index, or null for a bad index. */
    public String getUrl(int index)
    {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Moves the cursor to the next track and returns it: a random other track when shuffling,
     * the first after the last under ALL_TRACKS, the same track again when a track ends under
     * ONE_TRACK. Returns null, leaving the cursor, at the end of the list or on an empty list.
     */
    public AudioItem next(AdvanceReason reason)
    {
        final int size = items.size();
        int index = currentIndex;
        if (size == 0)
            return null;
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(index))
            return items.get(index);
        if (!isValidIndex(index))
            index = 0;
        else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1)
            index = (index + 1 + random.nextInt(size - 1)) % size;
        else if (index + 1 < size)
            index++;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            index = 0;
        else
            return null;
        currentIndex = index;
        return items.get(index);
    }

    /**
     * Moves the cursor to the previous track and returns it, to the last after the first under
     * ALL_TRACKS. Returns null, leaving the cursor, at the start of the list or on an empty list.
     */
    public AudioItem previous()
    {
        final int size = items.size();
        int index = currentIndex;
        if (size == 0)
            return null;
        if (!isValidIndex(index))
            index = 0;
        else if (index > 0)
            index--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            index = size - 1;
        else
            return null;
        currentIndex = index;
        return items.get(index);
    }

    /** Same list: the same id. */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object. */
    public boolean isEqualTo(Object other)
    {
        return this == other;
    }


    /**
     * Builds a Playlist from a station's four parallel arrays (files, titles, descriptions, types).
     * fromResources runs on the UI thread and leaves playlist entries out; addTracks runs on the
     * manager's worker thread and downloads each playlist entry (.pls or .m3u) to turn it into
     * its stream tracks. cancel() may be called from another thread while addTracks runs.
     */
    public static class PlaylistBuilder
    {
        private static final int TIMEOUT_MS = 15000;
        private static final AtomicReferenceFieldUpdater<PlaylistBuilder, PlaylistLoader.LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistBuilder.class, PlaylistLoader.LoaderState.class, "state");

        public String id;
        /** Becomes Playlist.folder */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentPosition;
        public int lastPosition;
        public String publicUrl;
        public String sourceUrl;
        public String description, author, imageUrl, copyright, image, category, link, info, creator, artwork, websiteUrl, title, artworkUrl, annotation, website, subtitle, schedule, nameOverride, logoUrl, logoFile, label, imageName, genre, channelImageUrl, baseUrl, streamUrl, type, mode;
        public android.os.Bundle settings, options, extras, attributes;
        public long viewedAt, publicationDate, loadedAt, lastModifiedMillisecs, listsLastModifiedMillisecs;
        public int listVersions, globalListVersion;
        public String[] files, titles, descriptions, types;
        public String[] filenameBase, titleBase, descriptionBase, typeBase;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String folder)
        {
            this.id = id;
            this.path = folder;
        }

        /** Adds the tracks of the arrays with these ids, except playlist entries. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            final Resources res = context.getResources();
            final String[] files = res.getStringArray(filesRes);
            final String[] titles = res.getStringArray(titlesRes);
            final String[] descriptions = res.getStringArray(descriptionsRes);
            final String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++)
            {
                if (!TYPE_PLAYLIST.equals(types[i].trim()))
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
            }
            return this;
        }

        /** Adds the tracks of the arrays, downloading each playlist entry. Stops when cancelled or on the first failure. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            STATE.compareAndSet(this, PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                if (!TYPE_PLAYLIST.equals(types[i].trim()))
                {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], typeOf(types[i])));
                    continue;
                }
                try
                {
                    addStreams(files[i], titles[i], descriptions[i]);
                }
                catch (IOException e)
                {
                    Log.w(TAG, "Expanding " + files[i] + " failed", e);
                    STATE.compareAndSet(this, PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FAILED);
                    break;
                }
                catch (RuntimeException e)
                {
                    // cancel() closes the connection under the reading thread, which the JDK can
                    // report as an unchecked exception
                    if (!isCancelled())
                        throw e;
                }
            }
            return this;
        }

        /** Downloads a .pls or .m3u file and adds its entries as stream tracks. */
        private void addStreams(String url, String title, String description) throws IOException
        {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try
            {
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.connect();
                // A cancel() before the connection was made could not close it
                if (isCancelled())
                    return;
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                final BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                // .pls: FileN=url and TitleN=title; .m3u: url lines, each after an optional #EXTINF:length,title
                final Map<String, String> plsFiles = new LinkedHashMap<String, String>();
                final Map<String, String> plsTitles = new HashMap<String, String>();
                String entryTitle = null;
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null)
                {
                    line = line.trim();
                    final String lower = line.toLowerCase(Locale.ROOT);
                    final int equals = line.indexOf('=');
                    if (lower.startsWith("#extinf:"))
                    {
                        final int comma = line.indexOf(',');
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    }
                    else if (lower.startsWith("http://") || lower.startsWith("https://"))
                    {
                        items.add(new AudioItem(line, orElse(entryTitle, title), description, AudioItem.Type.STREAM));
                        entryTitle = null;
                    }
                    else if (lower.startsWith("file") && equals > 0)
                        plsFiles.put(lower.substring(4, equals), line.substring(equals + 1).trim());
                    else if (lower.startsWith("title") && equals > 0)
                        plsTitles.put(lower.substring(5, equals), line.substring(equals + 1).trim());
                }
                for (Map.Entry<String, String> file : plsFiles.entrySet())
                    items.add(new AudioItem(file.getValue(), orElse(plsTitles.get(file.getKey()), title), description, AudioItem.Type.STREAM));
            }
            finally
            {
                connection = null;
                c.disconnect();
            }
        }

        private static String orElse(String text, String other)
        {
            return text != null && text.length() > 0 ? text : other;
        }

        /** Returns the playlist, or null when adding tracks failed or was cancelled. */
        public Playlist build()
        {
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED)
                return null;
            final Playlist playlist = new Playlist(id, path, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentPosition = currentPosition;
            playlist.lastPosition = lastPosition;
            playlist.publicUrl = publicUrl;
            playlist.sourceUrl = sourceUrl;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.copyright = copyright;
            playlist.image = image;
            playlist.category = category;
            playlist.link = link;
            playlist.info = info;
            playlist.creator = creator;
            playlist.artwork = artwork;
            playlist.websiteUrl = websiteUrl;
            playlist.title = title;
            playlist.artworkUrl = artworkUrl;
            playlist.annotation = annotation;
            playlist.website = website;
            playlist.subtitle = subtitle;
            playlist.schedule = schedule;
            playlist.nameOverride = nameOverride;
            playlist.logoUrl = logoUrl;
            playlist.logoFile = logoFile;
            playlist.label = label;
            playlist.imageName = imageName;
            playlist.genre = genre;
            playlist.channelImageUrl = channelImageUrl;
            playlist.baseUrl = baseUrl;
            playlist.streamUrl = streamUrl;
            playlist.type = type;
            playlist.mode = mode;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            playlist.attributes = attributes;
            playlist.viewedAt = viewedAt;
            playlist.publicationDate = publicationDate;
            playlist.loadedAt = loadedAt;
            playlist.lastModifiedMillisecs = lastModifiedMillisecs;
            playlist.listsLastModifiedMillisecs = listsLastModifiedMillisecs;
            playlist.listVersions = listVersions;
            playlist.globalListVersion = globalListVersion;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.types = types;
            playlist.filesBase = filenameBase;
            playlist.titlesBase = titleBase;
            playlist.descriptionsBase = descriptionBase;
            playlist.trackTypesBase = typeBase;
            if (!STATE.compareAndSet(this, PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.DONE))
                STATE.compareAndSet(this, PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.DONE);
            return isCancelled() ? null : playlist;
        }

        /** Stops addTracks, also in the middle of a download. */
        public void cancel()
        {
            state = PlaylistLoader.LoaderState.CANCELLED;
            final HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }


    /**
     * Saves a playlist to an app-private JSON file and loads it back, on a worker thread. Loading
     * has two steps: load() reads the file and sets timestamp (the time it was written), then
     * getPlaylist() returns the list. Another thread may set state to CANCELLED while load() reads.
     */
    public static class PlaylistLoader
    {
        public static enum LoaderState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        public volatile LoaderState state = LoaderState.PENDING;
        /** Epoch milliseconds when the file was written */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it cannot be read. */
        public void load(Context context, String fileName) throws IOException
        {
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING))
                return;
            try
            {
                final StringBuilder text = new StringBuilder();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8));
                try
                {
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        if (isCancelled())
                            return;
                        text.append(line).append('\n');
                    }
                }
                finally
                {
                    reader.close();
                }
                final JSONObject json = new JSONObject(text.toString());
                final JSONArray tracks = json.getJSONArray("tracks");
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++)
                {
                    if (isCancelled())
                        return;
                    final JSONObject track = tracks.getJSONObject(i);
                    final AudioItem item = new AudioItem(getString(track, "uri"), getString(track, "title"),
                            getString(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = getString(track, "artist");
                    item.album = getString(track, "album");
                    item.year = getString(track, "year");
                    items.add(item);
                }
                final Playlist loaded = new Playlist(getString(json, "id"), getString(json, "folder"), items);
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                loaded.currentPosition = json.optInt("currentPosition");
                loaded.lastPosition = json.optInt("lastPosition");
                loaded.publicUrl = getString(json, "publicUrl");
                loaded.sourceUrl = getString(json, "sourceUrl");
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Bad playlist file " + fileName, e);
            }
            catch (IOException e)
            {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
        }

        private static String getString(JSONObject json, String name) throws JSONException
        {
            return json.isNull(name) ? null : json.getString(name);
        }

        /** Returns the playlist that load() read. */
        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        /** Writes the playlist given to the constructor, with the time now as its timestamp. */
        public void save(Context context, String fileName) throws IOException
        {
            STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING);
            try
            {
                final long now = System.currentTimeMillis();
                final JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++)
                {
                    final AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                final JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("folder", playlist.folder).put("currentIndex", playlist.getCurrentIndex())
                        .put("currentPosition", playlist.currentPosition).put("lastPosition", playlist.lastPosition)
                        .put("publicUrl", playlist.publicUrl).put("sourceUrl", playlist.sourceUrl).put("tracks", tracks);
                final Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
                try
                {
                    writer.write(json.toString());
                }
                finally
                {
                    writer.close();
                }
                timestamp = now;
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
            }
            catch (JSONException e)
            {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw new IOException("Cannot write playlist file " + fileName, e);
            }
            catch (IOException e)
            {
                STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }
    }
}
