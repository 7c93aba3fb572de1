package net.mivorio.dev260045.app472738;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a live stream's state on its SHOUTcast server's status page, http://host:port/7.html,
 * whose body is "current,status,peak,max,unique,bitrate,songtitle" (the song title may hold
 * commas). Run it with the stream URL. A failed lookup calls DialogCallback.onError(url, code)
 * and then onStreamInfo(StreamInfo.empty()); codes ERROR_NO_STATUS_PAGE and
 * ERROR_BAD_STATUS_PAGE mean the server has no usable status page, ERROR_IO that it could not be
 * reached or did not answer in time.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamInfo>
{
    /** Receives the result on the main thread. */
    interface DialogCallback
    {
        /** Called before onStreamInfo when the lookup of url failed. */
        void onError(String url, int code);

        void onStreamInfo(StreamInfo info);
    }

    /** The URL is no http URL, or the server answered with no status page (e.g. 404). */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** Connecting or reading failed, or timed out. */
    static final int ERROR_IO = -2;
    /** The page read is no SHOUTcast status page. */
    static final int ERROR_BAD_STATUS_PAGE = -3;

    private static final int TIMEOUT_MS = 10000;
    /** A status page is far smaller; a server that sends its stream instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 16384;

    private final DialogCallback callback;
    private String url;
    private int error;

    StreamInfoTask(DialogCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        url = urls[0];
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the stream itself to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                error = ERROR_NO_STATUS_PAGE;
                return StreamInfo.empty();
            }
            StreamInfo info = parse(read(connection.getInputStream()));
            if (info == null)
            {
                error = ERROR_BAD_STATUS_PAGE;
                return StreamInfo.empty();
            }
            return info;
        }
        catch (MalformedURLException e)
        {
            error = ERROR_NO_STATUS_PAGE;
        }
        catch (IOException e)
        {
            error = ERROR_IO;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        if (error != 0)
        {
            callback.onError(url, error);
        }
        callback.onStreamInfo(info);
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int count;
            while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) != -1)
            {
                length += count;
            }
            return new String(buffer, 0, length, StandardCharsets.ISO_8859_1);
        }
        finally
        {
            in.close();
        }
    }

    /** The StreamInfo in the page's body, or null when the page is no status page. */
    private static StreamInfo parse(String page)
    {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0)
        {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
        {
            return null;
        }
        try
        {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
