package com.Ralrevan.RemediosNaturales;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache name (AudioCacheService.registerMap) to the app's file of
 * that name and broadcasts the result. It is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService
{
    static final String BROADCAST_SAVED         = "com.Ralrevan.RemediosNaturales.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED     = "com.Ralrevan.RemediosNaturales.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR         = "com.Ralrevan.RemediosNaturales.AudioCacheSaver.broadcast.ERROR";

    /**
     * The channel AudioCacheService creates for its notifications.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Set when the service is stopped; a save not yet written then ends as cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service that writes a cache file in the foreground.
     */
    static Notification buildNotification(Context context)
    {
        return(new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A service started with startForegroundService must enter the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null) return;
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.findMap(name);
        String result = BROADCAST_ERROR;

        if(cancelled) result = BROADCAST_CANCELLED;
        else if(cacheMap != null)
        {
            try
            {
                cacheMap.write(getFileStreamPath(name));
                result = BROADCAST_SAVED;
            }
            catch(IOException e)
            {
                result = BROADCAST_ERROR;
            }
        }

        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
