package net.mivorio.dev260045.app472738;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the internet radio stations' servers, which can't be had here: a small HTTP server on
 * this machine (127.0.0.1, port from the system property radio.server.port, default 8765) that serves
 * the stations' playlists (.pls, .m3u), their audio files and their live stream, and the SHOUTcast
 * status page /7.html, made from the stream's real listeners (404 while no stream is set). Unknown paths
 * answer 404.
 * Run it as a program with a folder argument to serve that folder's files.
 */
public class RadioServer
{
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, String> types = new ConcurrentHashMap<String, String>();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private HttpServer server;
    private String streamPath;
    private String songTitle = "";
    private int bitrate;
    private int maxListeners = 32;
    private int currentListeners;
    private int peakListeners;

    public static int port()
    {
        return Integer.getInteger("radio.server.port", 8765);
    }

    /** Serves body with the given content type at path (for example "/radio104128/list.pls"). */
    public void put(String path, String contentType, byte[] body)
    {
        bodies.put(path, body);
        types.put(path, contentType);
    }

    /** Serves every file under folder at its path relative to folder. */
    public void putFolder(File folder) throws IOException
    {
        putFolder(folder, "");
    }

    private void putFolder(File folder, String prefix) throws IOException
    {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files)
        {
            String path = prefix + "/" + file.getName();
            if (file.isDirectory()) putFolder(file, path);
            else put(path, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        }
    }

    /** Makes the file served at path the live stream that /7.html reports on. */
    public synchronized void setStream(String path, String songTitle, int bitrate)
    {
        this.streamPath = path;
        this.songTitle = songTitle;
        this.bitrate = bitrate;
    }

    public RadioServer start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop()
    {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try
        {
            if (path.equals("/7.html") && streamPath != null)
            {
                send(exchange, "text/html", status().getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            byte[] body = bodies.get(path);
            if (body == null)
            {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            boolean stream = path.equals(streamPath);
            if (stream) listenerJoined(exchange.getRemoteAddress().getAddress().getHostAddress());
            try
            {
                send(exchange, types.get(path), body);
            }
            finally
            {
                if (stream) listenerLeft();
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
    }

    private synchronized void listenerJoined(String address)
    {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
    }

    private synchronized void listenerLeft()
    {
        currentListeners--;
    }

    /** SHOUTcast 7.html: current, status, peak, max, unique listeners, bitrate, song title. */
    private synchronized String status()
    {
        int online = streamPath != null && bodies.containsKey(streamPath) ? 1 : 0;
        return "<html><body>" + currentListeners + "," + online + "," + peakListeners + "," + maxListeners + ","
                + uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException
    {
        RadioServer radio = new RadioServer();
        radio.putFolder(new File(args[0]));
        if (args.length > 1) radio.setStream(args[1], args.length > 2 ? args[2] : "", 128);
        radio.start();
        System.out.println("radio server on http://127.0.0.1:" + port());
    }
}
