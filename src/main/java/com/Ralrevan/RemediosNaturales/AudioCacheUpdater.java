package com.Ralrevan.RemediosNaturales;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the active one: it marks the key downloaded
 * in that cache's registered map, or else in its file, and saves the file. It is started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED   = "com.Ralrevan.RemediosNaturales.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED         = "com.Ralrevan.RemediosNaturales.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED     = "com.Ralrevan.RemediosNaturales.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR         = "com.Ralrevan.RemediosNaturales.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_KEY               = "com.Ralrevan.RemediosNaturales.extra.KEY";
    static final String EXTRA_PATH              = "com.Ralrevan.RemediosNaturales.extra.PATH";

    /**
     * Set when the service is stopped; an update not yet written then ends as cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A service started with startForegroundService must enter the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String name = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;

        if(cancelled) result = BROADCAST_CANCELLED;
        else if((name != null) && (name.length() > 0) && (key != null) && (key.length() > 0) && (path != null) && (path.length() > 0))
        {
            try
            {
                File file = getFileStreamPath(name);
                int capacity = AudioCacheService.getDefaultCapacity();
                AudioCacheMap cacheMap = AudioCacheService.findMap(name);
                // A cache without a registered map is read from its file, or begun if it has none.
                if(cacheMap == null) cacheMap = file.exists() ? AudioCacheMap.read(file, capacity) : new AudioCacheMap(capacity, null);
                cacheMap.setPath(key, path);
                cacheMap.setDownloaded(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.write(file);
                result = BROADCAST_SAVED;
            }
            catch(IOException e)
            {
                result = BROADCAST_ERROR;
            }
        }

        // The reply carries back all that was given: the key, the path and the autoplay extras.
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
