package com.Ralrevan.RemediosNaturales;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's index: an item for each download URI. It holds at most its capacity of items;
 * past it, the least recently used item is dropped and its file deleted. It is written to and read
 * from a JSON file. Its methods may be called from any thread.
 */
public class AudioCacheMap
{
    /**
     * Told of the deletion of the file of each item the map drops.
     */
    public interface CacheListener
    {
        void onDeleteFinished(String key, String path, boolean success);
    }

    /**
     * Marks the absence of a map; it is never made active.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile CacheListener cacheListener;

    private final int capacity;
    /**
     * In access order: the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheListener cacheListener)
    {
        this.capacity = capacity;
        this.cacheListener = cacheListener;
    }

    public synchronized boolean contains(String key)
    {
        return(items.containsKey(key));
    }

    /**
     * Returns the item of a key, or CacheItem.getEmpty() if the map does not hold it.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return((item != null) ? item : CacheItem.getEmpty());
    }

    public boolean isReady(String key)
    {
        return(getItem(key).downloaded);
    }

    public String getPath(String key)
    {
        return(getItem(key).path);
    }

    public String getName(String key)
    {
        return(getItem(key).name);
    }

    public CacheItem.Status getStatus(String key)
    {
        return(getItem(key).status);
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        synchronized(this)
        {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setSize(String key, int size)
    {
        obtain(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status)
    {
        synchronized(this)
        {
            CacheItem item = obtain(key);
            item.size = size;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        obtain(key).downloaded = downloaded;
    }

    /**
     * Sets the path of a key's file; its name is the path's last part.
     */
    public synchronized void setPath(String key, String path)
    {
        CacheItem item = obtain(key);
        item.path = path;
        item.name = new File(path).getName();
    }

    /**
     * Takes in copies of the other map's items; they replace this map's items of the same keys.
     */
    public void merge(AudioCacheMap other)
    {
        if((other == null) || (other == this)) return;
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized(this)
        {
            for(Map.Entry<String, CacheItem> entry : entries) items.put(entry.getKey(), entry.getValue());
            trim();
        }
    }

    /**
     * Downloads go to the folder audio in the app's own cache folder on shared storage, the one
     * Context.getExternalCacheDir() names; the platform makes that folder when it is asked for it.
     * The map is made before its service has a Context, so the process's application is asked.
     */
    public String getDirectory()
    {
        File directory = new File(ConnectivityChecker.getApplication().getExternalCacheDir(), "audio");
        return(directory.getAbsolutePath());
    }

    /**
     * Builds a new file path in getDirectory() for a download of the key: a name made of the key's
     * hash and the time, with the URI's extension.
     */
    public String buildPath(String key)
    {
        String name = Integer.toHexString(key.hashCode()) + "_" + Long.toHexString(System.nanoTime());
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if((extension != null) && (extension.length() > 0)) name += "." + extension;
        return(new File(getDirectory(), name).getAbsolutePath());
    }

    /**
     * Writes the items to a file as JSON, least recently used first.
     */
    public void write(File file) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            for(Map.Entry<String, CacheItem> entry : snapshot())
            {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("status", item.status.name());
                object.put("path", item.path);
                object.put("name", item.name);
                object.put("size", item.size);
                object.put("downloaded", item.downloaded);
                array.put(object);
            }
        }
        catch(JSONException e)
        {
            throw new IOException(e);
        }

        // One lock for all writes, so two services never write one file at once.
        synchronized(AudioCacheMap.class)
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                out.write(array.toString().getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }
    }

    /**
     * Reads a map of the given capacity from a file that write() made.
     */
    public static AudioCacheMap read(File file, int capacity) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try
        {
            byte[] buffer = new byte[4096];
            int count;
            while((count = in.read(buffer)) > 0) bytes.write(buffer, 0, count);
        }
        finally
        {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try
        {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for(int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.path = object.getString("path");
                item.name = object.getString("name");
                item.size = object.getInt("size");
                item.downloaded = object.getBoolean("downloaded");
                map.items.put(object.getString("key"), item);
            }
        }
        catch(JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        synchronized(map)
        {
            map.trim();
        }
        return(map);
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot()
    {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), new CacheItem(entry.getValue())));
        }
        return(entries);
    }

    /**
     * Finds the item of a key, or adds one; called holding the map's lock.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if(item == null)
        {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return(item);
    }

    /**
     * Drops the least recently used items past the capacity and deletes their files; called
     * holding the map's lock.
     */
    private void trim()
    {
        while(items.size() > capacity)
        {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            delete(entry.getKey(), entry.getValue().path);
        }
    }

    private void delete(final String key, final String path)
    {
        if((path == null) || (path.length() <= 0)) return;
        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
        {
            @Override
            public final void onDeleteFinished(boolean success)
            {
                CacheListener listener = cacheListener;
                if(listener != null) listener.onDeleteFinished(key, path, success);
            }
        });
        deleter.execute(path);
    }

    private void notifyStatus(String key, CacheItem.Status status)
    {
        StatusListener listener = statusListener;
        if(listener != null) listener.onStatusChanged(key, status);
    }
}
