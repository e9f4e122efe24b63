/*
 * Loads a named cache index file from the app's private files into an AudioCacheMap on the
 * service's worker thread, registers it with AudioCacheService under that name, and reports the
 * outcome as a local broadcast whose action names the result. onHandleIntent checks the name and
 * the file, reads the map with the default capacity, and registers it only if onDestroy has not
 * set the cancelled flag meanwhile. The reply echoes the request's name and merge-and-delete flag,
 * so the receiver can match it to its request.
 */
package com.Ralrevan.RemediosNaturales;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a map, registers the map under the file's name
 * (AudioCacheService.registerMap) and broadcasts the result.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROADCAST_LOADED            = "com.Ralrevan.RemediosNaturales.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND    = "com.Ralrevan.RemediosNaturales.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED         = "com.Ralrevan.RemediosNaturales.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR             = "com.Ralrevan.RemediosNaturales.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set when the service is stopped; a load still running then ends as cancelled.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null) return;
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The default result: it stays ERROR for a null or empty name.
        String result = BROADCAST_ERROR;

        if((name != null) && (name.length() > 0))
        {
            File file = getFileStreamPath(name);
            if(!file.exists()) result = BROADCAST_FILE_NOT_FOUND;
            else
            {
                try
                {
                    AudioCacheMap cacheMap = AudioCacheMap.read(file, AudioCacheService.getDefaultCapacity());
                    // onDestroy may run while the file is being read, so the flag is checked
                    // afterwards; a cancelled load is never registered.
                    if(cancelled) result = BROADCAST_CANCELLED;
                    else
                    {
                        AudioCacheService.registerMap(name, cacheMap);
                        result = BROADCAST_LOADED;
                    }
                }
                catch(IOException e)
                {
                    // A read failure or malformed JSON ends here without registering anything.
                    result = BROADCAST_ERROR;
                }
            }
        }

        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        // The flag is passed through unchanged, defaulting to false, for the receiver to act on.
        reply.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
