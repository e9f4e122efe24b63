/*
 * Takes download requests as intents and runs them one at a time on the IntentService's worker
 * thread. onHandleIntent checks the extras, opens an HTTP connection, turns away other codes than
 * 200 and refused MIME types, and then has download copy the body to the target file.
 * onStartCommand runs on the main thread and records each cancel's time in cancelTimes, which the
 * worker reads before connecting and after every chunk, so a cancel stops a transfer already under
 * way. Results go out as local broadcasts built by reply, which carries the request's URI, path
 * and cache name so receivers can match them.
 */
package com.Ralrevan.RemediosNaturales;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP, one request after another, and broadcasts its progress and result.
 * A CANCEL stops the downloads of its URI that were asked for before it.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL                   = "com.Ralrevan.RemediosNaturales.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADED            = "com.Ralrevan.RemediosNaturales.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING           = "com.Ralrevan.RemediosNaturales.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS              = "com.Ralrevan.RemediosNaturales.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_CANCELLED             = "com.Ralrevan.RemediosNaturales.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR                 = "com.Ralrevan.RemediosNaturales.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI                  = "com.Ralrevan.RemediosNaturales.extra.FROM_URI";
    static final String EXTRA_TO_PATH                   = "com.Ralrevan.RemediosNaturales.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER             = "com.Ralrevan.RemediosNaturales.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY                  = "com.Ralrevan.RemediosNaturales.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT           = "com.Ralrevan.RemediosNaturales.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME      = "com.Ralrevan.RemediosNaturales.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP                 = "com.Ralrevan.RemediosNaturales.extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE                 = "com.Ralrevan.RemediosNaturales.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES   = "com.Ralrevan.RemediosNaturales.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES            = "com.Ralrevan.RemediosNaturales.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES               = "com.Ralrevan.RemediosNaturales.extra.TOTAL_BYTES";
    /**
     * The same key as the cache service's, so a receiver reads an error message from either with
     * one key.
     */
    static final String EXTRA_ERROR_MESSAGE             = AudioCacheService.EXTRA_ERROR_MESSAGE;

    /**
     * Used for both the connect and the read timeout: 30 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    /**
     * Progress goes out at most about twice a second during the copy, plus once at the end.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the latest cancel of each URI. It is set on the main thread as the cancel
     * arrives, while a download may be running on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is recorded here, before it is queued, so it reaches a download the worker is
        // running now; waiting in the queue, it would only be seen after that download ended.
        if((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A later cancel of the same URI replaces the earlier time. Without a TIMESTAMP extra,
            // the cancel takes the time it arrives.
            if(uri != null) cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel is queued too, so the service stops itself once the queue is empty.
        return(super.onStartCommand(intent, flags, startId));
    }

    /**
     * A download is cancelled by a cancel of its URI asked for at or after its own request.
     */
    private boolean isCancelled(String uri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a request stamped 1000 and a cancel stamped 1500 give 1000 <= 1500, so it is
        // cancelled; a new request stamped 2000 runs. Equal times count as cancelled.
        return((cancelTime != null) && (timestamp <= cancelTime));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancels reach this method too, after queueing; their work was done in onStartCommand.
        if((intent == null) || ACTION_CANCEL.equals(intent.getAction())) return;

        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without a timestamp takes the time it is handled, so a cancel recorded before
        // then stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if((uri == null) || (uri.length() <= 0) || (path == null) || (path.length() <= 0))
        {
            broadcastError(intent, "No URI or path to download");
            return;
        }
        // Checked before connecting, so a request cancelled while it waited in the queue uses no
        // network.
        if(isCancelled(uri, timestamp))
        {
            broadcast(intent, BROADCAST_CANCELLED);
            return;
        }

        File file = new File(path);
        // An existing file is kept unless OVERWRITE is true; without the extra it is false.
        if(file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false))
        {
            broadcastError(intent, "File already exists: " + path);
            return;
        }

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Only 200 counts; any other code, such as 206 or 404, is reported in the error
            // message.
            if(code != HttpURLConnection.HTTP_OK)
            {
                broadcastError(intent, "HTTP " + code + ": " + uri);
                return;
            }
            String mimeType = connection.getContentType();
            if(isUnacceptable(mimeType, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)))
            {
                broadcastError(intent, "Unacceptable type " + mimeType + ": " + uri);
                return;
            }

            broadcast(intent, BROADCAST_DOWNLOADING);
            // getContentLength gives -1 when the size is unknown; this turns it into 0, so
            // receivers see a total of 0 for an unknown size.
            long total = Math.max(connection.getContentLength(), 0);
            if(download(intent, connection.getInputStream(), file, total, uri, timestamp)) broadcast(intent, BROADCAST_DOWNLOADED);
            else
            {
                // Removes the part written, so a cancelled download leaves no truncated file.
                file.delete();
                broadcast(intent, BROADCAST_CANCELLED);
            }
        }
        catch(IOException e)
        {
            // Removes whatever was written, so a failed transfer leaves no partial file behind.
            file.delete();
            broadcastError(intent, e.toString());
        }
        finally
        {
            // Runs on every path, the early returns included, so each connection is let go.
            if(connection != null) connection.disconnect();
        }
    }

    /**
     * Copies the response to the file, broadcasting the progress now and then and at the end.
     * @return false if a cancel stopped it.
     */
    private boolean download(Intent request, InputStream in, File file, long total, String uri, long timestamp) throws IOException
    {
        // Missing folders are made first; if the file still cannot be opened, FileOutputStream
        // throws, and the caller reports the IOException as an error.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try
        {
            byte[] buffer = new byte[16384];
            long bytes = 0;
            long lastProgress = System.currentTimeMillis();
            int count;
            // read gives -1 at the end of the stream, which ends the loop.
            while((count = in.read(buffer)) > 0)
            {
                // Checked after each read and before writing, so a cancel stops the copy within
                // one chunk of at most 16384 bytes, and that chunk is dropped.
                if(isCancelled(uri, timestamp)) return(false);
                out.write(buffer, 0, count);
                bytes += count;
                long now = System.currentTimeMillis();
                // Example: with a chunk every 100 ms, about every fifth chunk sends progress.
                if(now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
                {
                    broadcastProgress(request, bytes, total);
                    lastProgress = now;
                }
            }
            // A cancel that arrived during the last read still counts as cancelled, not
            // downloaded.
            if(isCancelled(uri, timestamp)) return(false);
            // The last progress gives the full count, for example 50000 of 50000, or 50000 of 0
            // when the size was unknown.
            broadcastProgress(request, bytes, total);
            return(true);
        }
        finally
        {
            out.close();
            in.close();
        }
    }

    /**
     * Compares the type without its parameters ("text/html; charset=UTF-8" is text/html).
     */
    private static boolean isUnacceptable(String mimeType, ArrayList<String> unacceptable)
    {
        // A response without a content type, or a request without a list, is accepted.
        if((mimeType == null) || (unacceptable == null)) return(false);
        int end = mimeType.indexOf(';');
        // Example: "Audio/MPEG ; charset=x" becomes "Audio/MPEG", which matches "audio/mpeg" in
        // the list since case is ignored.
        String type = ((end >= 0) ? mimeType.substring(0, end) : mimeType).trim();
        for(String refused : unacceptable)
        {
            if(type.equalsIgnoreCase(refused)) return(true);
        }
        return(false);
    }

    private void broadcastProgress(Intent request, long bytes, long total)
    {
        Intent intent = reply(request, BROADCAST_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message)
    {
        Intent intent = reply(request, BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String action)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, action));
    }

    /**
     * A broadcast carrying back what the request named: URI, path, cache name and autoplay.
     */
    private static Intent reply(Intent request, String action)
    {
        Intent intent = new Intent(action);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT too, since every category of an
        // intent has to be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        // The autoplay intent is copied only when the request has one.
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if(autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        return(intent);
    }
}
