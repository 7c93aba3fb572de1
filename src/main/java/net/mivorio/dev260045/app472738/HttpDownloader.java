package net.mivorio.dev260045.app472738;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Plain HTTP downloads for {@link FileDownloader}.
 */
public class HttpDownloader
{
    public interface DownloadCallback
    {
        /** Bytes between two progress reports. */
        int getUpdateThreshold();

        /** Told the bytes loaded so far; returns true to stop the download. */
        boolean onProgress(long bytes);

        /** Told the length of the download, or -1 when the server does not say. */
        void setTotalBytes(long total);
    }

    /**
     * Connects and reads the response status. A status other than 2xx throws an IOException, so
     * a returned connection always has a body to read.
     */
    public static HttpURLConnection openConnection(String spec, String accept, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(spec).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        if (headers != null)
        {
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299)
        {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + spec);
        }
        return connection;
    }

    /** True when the response's media type is one of the given ones. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes)
    {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : mimeTypes)
        {
            if (mimeType.equals(unacceptable.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Streams the body into a temporary file beside dst and renames it to dst once it is whole.
     * Progress is reported when the body starts, every threshold bytes, and at its end; when the
     * callback asks to stop, the partial file is deleted and dst is left untouched. A failure
     * throws and also leaves no partial file.
     */
    public static void downloadToFile(HttpURLConnection connection, File dst, DownloadCallback callback) throws IOException
    {
        File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        File part = new File(dst.getPath() + ".part");
        try
        {
            long total = connection.getContentLength();
            callback.setTotalBytes(total);
            if (callback.onProgress(0))
                return;
            long bytes = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= callback.getUpdateThreshold())
                    {
                        reported = bytes;
                        if (callback.onProgress(bytes))
                            return;
                    }
                }
            }
            if (total >= 0 && bytes != total)
                throw new IOException("Download ended after " + bytes + " of " + total + " bytes");
            if (bytes != reported && callback.onProgress(bytes))
                return;
            if (!part.renameTo(dst))
                throw new IOException("Unable to rename " + part + " to " + dst);
        }
        finally
        {
            part.delete();
            connection.disconnect();
        }
    }
}
