/*
 * Keeps one active map of audio items (status, path, size, downloaded flag) and runs helper
 * services that download files, save and load named cache files, and update cache files that are
 * not active. Callers reach it through a binder or through start intents; both end in methods that
 * change the active map, whose status listener stamps lastChangeTime and rebroadcasts each status
 * through LocalBroadcastManager. Four receivers registered in onCreate handle the helpers'
 * replies: they clear savingName or loadingName, load a queued nextName after a save, merge loaded
 * maps into the active one, and count activeDownloads down. When the last counted download ends,
 * the service saves if anything changed and leaves the foreground. A static name-to-map registry
 * holds maps that are being saved, loaded or switched away from, so findMap can return them by
 * name.
 */
package com.Ralrevan.RemediosNaturales;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Servicio para descargar archivos en segundo plano.
 */
public class AudioCacheService extends Service implements CacheController
{
    /**
     * Devuelve el tamaño máximo por defecto del caché.
     * @return Tamaño máximo por defecto.
     */
    static int getDefaultCapacity() { return(1024); }

    /**
     * Static, so every service instance shares it. It is created lazily by registerMap and stays
     * null until the first registration, and findMap returns null until then. ConcurrentHashMap
     * allows gets and puts from other threads without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file whose map is active. Empty means the active map belongs to no file yet, and
     * setCurrentFile then carries that map into the next file instead of discarding it.
     */
    private String currentName = "";
    /**
     * A load waiting for the current save. After any save reply (saved, cancelled or error), a
     * non-empty value is loaded and cleared; startLoader also clears it when that name is loaded
     * directly.
     */
    private String nextName = "";

    /**
     * Counts queued downloads that hold the foreground notification. Each enqueue adds one;
     * receivers subtract one per counted download and clamp at zero, so an extra reply cannot
     * drive it negative.
     */
    private int activeDownloads;
    /**
     * Keys queued here or reported as downloading. It is set back to null once emptied, which is
     * why isPending and every removal check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped by every status change, load or merge; compared with lastSaveTime to decide whether
     * a save is needed.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save whose SAVED reply arrived.
     */
    private long lastSaveTime;

    /**
     * Name of the save in progress, or empty. startSaver refuses a second save for the same name,
     * and saver replies for any other name are ignored.
     */
    private String savingName;
    /**
     * When the save in progress was started; changes after it are not in that save.
     */
    private long savingTime;
    /**
     * Name of the plain load in progress, or empty. Merge loads are not tracked here, so they
     * never block or clear it.
     */
    private String loadingName;

    /**
     * Each receiver is non-null only while registered: onCreate creates and registers it when
     * null, and onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When set, it receives each status change after the change has been broadcast.
     */
    private StatusListener clientListener;

    /**
     * Given to every map the service makes active. It turns the map's delete results into a
     * DELETED broadcast or an error naming the path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener()
    {
        @Override
        public final void onDeleteFinished(String key, String path, boolean success)
        {
            if(success) broadcastDeleted(key, path);
            else broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built with the instance at the default capacity. onDestroy sets it to null, which is why the
     * public accessors check it before use.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), cacheListener);

    /**
     * Attached as statusListener to whichever map is active. Stamping lastChangeTime here makes
     * hasChangedSinceSave true after any status change, so the next saveIfChanged writes the map.
     */
    private StatusListener broadcastListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            // Broadcasts the enum constant's name, not its ordinal.
            broadcastStatus(key, status.name());

            if(clientListener != null) clientListener.onStatusChanged(key, status);
        }
    };

    /**
     * Asigna el tamaño de un elemento del caché.
     * @param key Identificador del elemento.
     * @param size Tamaño del elemento.
     */
    public final void setItemSize(String key, int size)
    {
        // The setters below do nothing once onDestroy has set cache to null.
        if(cache != null) cache.setSize(key, size);
    }

    /**
     * Activa o desactiva la bandera de un elemento del caché.
     * @param key Identificador del elemento.
     * @param flag Nuevo valor de la bandera.
     */
    public final void setItemFlag(String key, boolean flag)
    {
        if(cache != null) cache.setDownloaded(key, flag);
    }

    /**
     * Asigna el tamaño y estado de un elemento del caché.
     * @param key Identificador del elemento.
     * @param size Tamaño del elemento.
     * @param status Estado del elemento.
     */
    public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status)
    {
        if(cache != null) cache.setSizeAndStatus(key, size, status);
    }

    /**
     * Asigna el estado de un elemento del caché.
     * @param key Identificador del elemento.
     * @param status Estado del elemento.
     */
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if(cache != null) cache.setStatus(key, status);
    }

    /**
     * Guarda el mapa del caché activo con un nombre específico.
     *
     * @param name Nombre del archivo de caché.
     */
    private void saveCache(String name)
    {
        startSaver(name, cache);
    }

    /**
     * Only the name travels in the saver intent, so the map is first registered under that name
     * where findMap can return it. Blank names, a null map, and a name already being saved are all
     * ignored.
     */
    private void startSaver(String name, AudioCacheMap cacheMap)
    {
        if((name == null) || (name.length() <=0)) return;
        if(cacheMap == null) return;
        if(name.equals(savingName)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        registerMap(name, cacheMap);
        saverIntent.putExtra(EXTRA_FILENAME, name);
        savingName = name;
        // Stamped before the saver starts. On SAVED this value, not the reply time, becomes
        // lastSaveTime, so changes made while saving still count as unsaved.
        savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Determina si el caché cambió desde la última vez que se guardó.
     * @return true si hubo cambios sin guardar, false en caso contrario.
     */
    private boolean hasChangedSinceSave()
    {
        // Both times start at 0, so a new instance reports no changes until a status change, load
        // or merge sets lastChangeTime. Only a confirmed save sets lastSaveTime, to when it started.
        return(lastChangeTime > lastSaveTime);
    }

    /**
     * Registra un mapa de caché con un identificador de archivo.
     * @param name Identificador de caché.
     * @param cacheMap Mapa de caché, o null para eliminar el registro.
     */
    public static void registerMap(String name, AudioCacheMap cacheMap)
    {
        // Blank names are ignored. A null map removes the entry instead of storing null, which
        // ConcurrentHashMap would reject.
        if((name == null) || (name.length() <= 0)) return;
        if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if(cacheMaps == null) return;
        if(cacheMap != null) cacheMaps.put(name, cacheMap);
        else cacheMaps.remove(name);
    }

    /**
     * Busca un mapa de caché registrado para un identificador específico.
     * @param name Identificador de caché.
     * @return Mapa con el nombre indicado, o null si no existe.
     */
    public static AudioCacheMap findMap(String name)
    {
        // Returns null for a blank name, for an empty registry, or for a name never registered.
        if((name == null) || (name.length() <= 0)) return(null);
        if(cacheMaps == null) return(null);
        return(cacheMaps.get(name));
    }

    /**
     * Marca en las preferencias que un archivo de caché no existe.
     * @param context Contexto de ejecución.
     * @param name Nombre del archivo de caché.
     */
    private static void markNotFound(Context context, String name)
    {
        // Writes the boolean "notfound_" + name into the private preferences file that
        // loadAndMerge reads. Once set, loadAndMerge returns at once for that name, so a merged
        // and deleted file is not loaded again.
        if((name == null) || (name.length() <=  0)) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
        if(preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if(editor == null) return;
        String key = "notfound_" + name;
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * Carga el archivo de caché indicado si no se está cargando ya.
     *
     * @param name Nombre del archivo a cargar.
     */
    final void startLoader(String name)
    {
        // Blank names and a load already running for the same name are ignored. Only one name is
        // tracked, so starting a load for another name replaces loadingName, and a later reply for
        // the first name no longer matches it.
        if((name == null) || (name.length() <= 0)) return;
        if(name.equals(loadingName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra(EXTRA_FILENAME, name);
        loadingName = name;
        startService(intent);

        // Cleared so the save-reply handlers do not start the same load a second time.
        if(name.equals(nextName)) nextName = "";
    }

    /**
     * Carga un archivo de caché en segundo plano para mezclarlo con el caché activo
     * y después eliminarlo.
     * @param name Nombre del archivo de caché.
     */
    public final void loadAndMerge(String name)
    {
        // name must not be null, because its length is read before any check.
        if(name.length() <= 0) return;

        // Si el archivo de caché ya se marcó como inexistente, se ignora el llamado.
        boolean notFound = false;
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(preferences != null) notFound = preferences.getBoolean("notfound_" + name, false);
        // The name is skipped when the preference flag set by markNotFound is present.
        if(notFound) return;

        // Si es el mismo caché activo, no es necesario realizar la acción.
        if(name.equals(currentName)) return;

        // No tracking field is set. The loader receiver reads EXTRA_MERGE_AND_DELETE from the
        // reply to choose the merge-and-delete path.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, name);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(intent);
    }

    /**
     * With no registered map, an empty map becomes active at once (or, to be merged, the active map
     * itself) and a load is started. When the load reports back, this method runs again and finds
     * the loaded map. With a registered map, that map is reused and takes over the listeners.
     */
    private void activateFile(String name, boolean merge)
    {
        // A registered map is one that was saved, switched away from, or registered under this
        // name by a load.
        AudioCacheMap cacheMap = findMap(name);
        if(cacheMap == null)
        {
            // If merging and a map is active, that same map is kept and registered under the new
            // name, so its items stay while the file loads; otherwise a new empty map is used.
            if(!merge || (cache == null)) cache = new AudioCacheMap(getDefaultCapacity(), cacheListener);
            cache.statusListener = broadcastListener;
            registerMap(name, cache);
            // Does nothing if this name is already loading, so calling activateFile again from the
            // LOADED reply does not start a second load.
            startLoader(name);
        }
        else
        {
            cacheMap.cacheListener = cacheListener;
            cacheMap.statusListener = broadcastListener;
            // The registered map's merge is given the previous active map, and the registered map
            // then becomes active. Nothing is merged when both are the same object.
            if(merge && (cache != null) && (cacheMap != cache)) cacheMap.merge(cache);
            cache = cacheMap;
        }
        // Set on both paths, so a LOADED reply for this name is recognized as the active file.
        currentName = name;
    }

    /**
     * Establece el archivo de caché de reproducción.
     * @param name Nombre del archivo de caché de la lista.
     */
    public final void setCurrentFile(String name)
    {
        // name must not be null. Switching to the active name again returns without saving.
        if(name.length() <= 0) return;

        // merge becomes true only when an active map has no file name yet. Example: right after
        // onCreate, currentName is "" and setCurrentFile("a") keeps the existing map, registers it
        // as "a" and starts loading "a".
        boolean merge = false;

        if(cache != null)
        {
            if(name.equals(currentName)) return;
            // The outgoing map is registered under its own name and saved, so switching back to it
            // later finds it through findMap instead of only reloading the file.
            if((currentName != null) && (currentName.length() > 0))
            {
                registerMap(currentName, cache);
                saveCache(currentName);
            }
            else merge = true;
        }
        activateFile(name, merge);
    }

    private void saveIfChanged()
    {
        // Saves under currentName; startSaver returns without saving when that name is blank or
        // already being saved.
        if(hasChangedSinceSave())
        {
            startSaver(currentName, cache);
        }
    }

    /**
     * Built once and reused. Each build takes the text and progress last set on it, so enqueue
     * resets the text and progress updates overwrite both.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate, then used for the channel and for progress updates.
     */
    private NotificationManager notificationManager;

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return(notificationBuilder);
    }

    private void startForegroundNotification(Notification notification)
    {
        // Every call shares one notification id, so each call replaces the single download
        // notification instead of adding another.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void addPending(String key)
    {
        // Created on demand because the receivers set the field to null when it empties.
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPending(String key)
    {
        // False for a null key and when nothing is pending.
        return((pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key)));
    }

    private void broadcastStatus(String key, String status)
    {
        // Every broadcast in this class adds CATEGORY_DEFAULT. Under Android filter matching, only
        // receivers whose filter lists that category receive them.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_FILE, key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key under EXTRA_FILE, so listeners can tie the message to one item.
     */
    final void broadcastError(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for download errors that arrive with their own message; no file extra is added.
     */
    private void broadcastError(String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Has no message extra and an empty file extra, so listeners get no text to show.
     */
    final void broadcastGenericError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes under EXTRA_FROM_URI, which is also the key the downloader's own intents use.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String name)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String name)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String name)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Assigned first in onCreate. Every broadcast method and every receiver registration uses it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Determina si un archivo se encuentra o no en el caché.
     * @param key Clave del archivo a localizar.
     * @return true si el archivo se encuentra, false en caso contrario.
     */
    public final boolean hasItem(String key)
    {
        boolean result = false;

        // False when no map is active.
        if(cache != null) result = cache.contains(key);
        return(result);
    }

    /**
     * Devuelve la información de un archivo.
     * @param key Clave del archivo a localizar.
     * @return Información del archivo, o CacheItem.getEmpty() si no hay caché activo.
     */
    public final CacheItem getItem(String key)
    {
        // Returns CacheItem.getEmpty() rather than null when no map is active.
        CacheItem result = CacheItem.getEmpty();

        if(cache != null) result = cache.getItem(key);
        return(result);
    }

    /**
     * Determina si un nombre de archivo se encuentra listo para usar en el caché.
     * @param key Clave del elemento a localizar.
     * @return true si el archivo está listo, false en caso contrario.
     */
    public final boolean isReady(String key)
    {
        boolean result = false;

        if(cache != null) result = cache.isReady(key);
        return(result);
    }

    /**
     * Devuelve el nombre de un archivo si éste se encuentra en caché.
     * @param key Clave del elemento a localizar.
     * @return Nombre del archivo en caché, o en blanco si no hay caché activo.
     */
    public final String getItemPath(String key)
    {
        String result = "";

        if(cache != null) result = cache.getPath(key);
        return(result);
    }

    /**
     * Devuelve el nombre temporal de un archivo en caché.
     * @param key Clave del elemento a localizar.
     * @return Nombre temporal del archivo.
     */
    public final String getItemName(String key)
    {
        String result = "";

        if(cache != null) result = cache.getName(key);
        return(result);
    }

    /**
     * Pone en cola la descarga de un archivo.
     * @param key Clave del archivo a descargar.
     * @param check Si es true, descarga el archivo aunque ya esté listo en caché.
     * @param autoplay Indica si se debe reproducir al terminar la descarga.
     * @param autoplayIntent Intent a enviar para la reproducción automática.
     * @return true si el archivo ya está disponible o se puso en cola, false en caso contrario.
     */
    public final boolean enqueueDownload(String key, boolean check, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A key already pending returns true at once, even when check asks for a new download.
        if(isPending(key)) return(true);

        if(cache == null) return(false);
        if((key != null) && (key.length() > 0))
        {
            // With check false, an item that is ready and whose file still exists is reported as
            // already cached and not downloaded again. A ready item whose file is gone falls
            // through and is downloaded again.
            if(!check)
            {
                if(cache.isReady(key))
                {
                    String path = cache.getPath(key);
                    File file = new File(path);

                    if(file.exists())
                    {
                        // Setting READY again still goes through broadcastListener, so listeners
                        // get a status broadcast and lastChangeTime is stamped.
                        cache.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, path);
                        return(true);
                    }
                }
            }

            // Offline, nothing is queued and the method returns false without changing the item.
            if(ConnectivityChecker.isConnected())
            {
                // QUEUED is set first, so cancelDownload accepts this key even before the
                // downloader replies.
                cache.setStatus(key, CacheItem.Status.QUEUED);

                File directory = new File(cache.getDirectory());
                // The mkdirs result is not checked; if the directory already exists the call
                // changes nothing.
                directory.mkdirs();

                String outputPath = cache.buildPath(key);
                // The path is stored in the map before the intent is built, and the intent reads
                // it back from the map.
                cache.setPath(key, outputPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra(EXTRA_FROM_URI, key);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(key));

                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");

                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the active file's name. The receivers compare that name
                // with currentName to decide whether the reply belongs to the active map or must
                // be passed to the updater.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if(autoplayIntent != null) downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                // The downloader is asked not to overwrite an existing file, even when check
                // forced this download.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                // Downloads whose type is text/html are to be refused.
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

                // The content text is cleared so the previous download's file name does not show
                // on the new notification.
                Notification newNotification = getNotificationBuilder().setContentText("").build();
                // Every queued download adds one to activeDownloads. The downloader and updater
                // receivers subtract one as counted downloads finish, are cancelled or fail.
                startForegroundNotification(newNotification);
                startService(downloadIntent);

                // Marked pending only after a download was really started. Only pending or
                // active-file keys decrease activeDownloads when their replies arrive.
                addPending(key);
                return(true);
            }
        }

        return(false);
    }

    /**
     * Inicia la descarga del archivo especificado, si todavía no lo está o
     * ya se encuentra en la lista de descargas.
     * @param key Clave del archivo a descargar.
     */
    public final boolean downloadFile(String key)
    {
        // Never forces a new download, never autoplays, and returns what enqueueDownload returns.
        return(enqueueDownload(key, false, false, null));
    }

    /**
     * Cancela la descarga del archivo especificado.
     * @param key Clave del archivo a descargar.
     */
    public final void cancelDownload(String key)
    {
        if(cache == null) return;
        if((key == null) || (key.length() <= 0)) return;
        CacheItem.Status status = cache.getStatus(key);
        // Only QUEUED or DOWNLOADING items can be cancelled. No status changes here; the change to
        // CANCELLED and the counter update come with the downloader's CANCELLED reply.
        if((status != CacheItem.Status.QUEUED) && (status != CacheItem.Status.DOWNLOADING)) return;

        Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        // Tags the cancel with the active file's name, as enqueueDownload tags its requests.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
        this.startService(intent);
    }

    /**
     * Elimina un archivo.
     * @param key Clave del archivo a eliminar.
     */
    public final boolean deleteItem(final String key)
    {
        if(cache == null) return(false);
        if((key == null) || (key.length() <= 0)) return(false);

        // Returns false while offline or when the item is not ready, and changes nothing in either
        // case.
        if(!ConnectivityChecker.isConnected()) return(false);
        if(!cache.isReady(key)) return(false);

        final String path = cache.getPath(key);
        // A ready item with a blank path counts as deleted and is left unchanged.
        if((path == null) || (path.length() <= 0)) return(true);

        File file = new File(path);
        if(file.exists())
        {
            // FileDeleter runs the deletion and then calls back. On success the item is marked not
            // downloaded, set to READY and announced; on failure only an error naming the path is
            // broadcast.
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public final void onDeleteFinished(boolean success)
                {
                    if(success)
                    {
                        cache.setDownloaded(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                        broadcastDeleted(key, path);
                    }
                    else broadcastError(key, getString(R.string.unable_to_delete_file, path));
                }
            });
            deleter.execute(path);
        }
        else
        {
            // The file is already gone, so the item is updated at once and no DELETED broadcast is
            // sent.
            cache.setDownloaded(key, false);
            cache.setStatus(key, CacheItem.Status.READY);
        }

        return(true);
    }

    /**
     * Devuelve el directorio de caché de descarga.
     * @return Directorio de caché de descarga.
     */
    public final String getCacheDirectory()
    {
        String result = "";

        // Empty string when no map is active.
        if(cache != null) result = cache.getDirectory();
        return(result);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be assigned before any receiver is registered below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. Low importance with no lights, vibration,
        // badge or lock-screen display keeps the download notification quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map that was already set up and replaces only a null one or the shared EMPTY
        // map.
        if((cache == null) || (cache == AudioCacheMap.EMPTY)) cache = new AudioCacheMap(getDefaultCapacity(), cacheListener);
        // Must be attached here, or status changes on the starting map would not be broadcast or
        // stamped.
        cache.statusListener = broadcastListener;

        if(downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            intentFilter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(DOWNLOADER_BROADCAST_ERROR);
            // Helper broadcasts must carry CATEGORY_DEFAULT to match this filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if(saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(SAVER_BROADCAST_SAVED);
            intentFilter.addAction(SAVER_BROADCAST_CANCELLED);
            intentFilter.addAction(SAVER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset together with registration, so a stale name cannot block the first save.
                savingName = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(LOADER_BROADCAST_LOADED);
            intentFilter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_BROADCAST_CANCELLED);
            intentFilter.addAction(LOADER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Reset together with registration, so a stale name cannot block the first load.
                loadingName = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            intentFilter.addAction(UPDATER_BROADCAST_CANCELLED);
            intentFilter.addAction(UPDATER_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            // Receivers are unregistered before cache is set to null below, so no reply handler
            // can run against a null map.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }

        if(loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }

        if(updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a final save if there are unsaved changes. The saver receiver is already
        // unregistered, so that save's reply does not reach this instance.
        saveIfChanged();
        if(cache != null)
        {
            // Detached because the map may still sit in the static registry and must not call back
            // into a destroyed service.
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action are used without null checks. With START_NOT_STICKY the system
        // does not restart the service with a null intent.
        String action = intent.getAction();

        if(action.equals(ACTION_START))
        {
        }
        else if(action.equals(ACTION_SAVE_CACHE))
        {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the active file's name; if both are blank,
            // startSaver ignores the request.
            if(((name == null) || (name.length() == 0)) && (currentName != null) && (currentName.length() > 0)) name = currentName;

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime.
            if(!onlyIfChanged || hasChangedSinceSave()) saveCache(name);
        }
        else if(action.equals(ACTION_LOAD_CACHE))
        {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if(((name == null) || (name.length() == 0)) && (currentName != null) && (currentName.length() > 0)) name = currentName;
            // A blank name resolved here is ignored by startLoader.
            startLoader(name);
        }
        else if(action.equals(ACTION_SET_ITEM))
        {
        }
        else if(action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // EXTRA_OVERWRITE becomes enqueueDownload's check argument: true forces a download
            // even when the item is ready.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals(ACTION_DELETE))
        {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is dropped, so a refused delete has no effect and sends no
            // broadcast.
            deleteItem(key);
        }

        // The system does not restart the service after it is killed, since it restarts only for
        // pending start intents.
        return(START_NOT_STICKY);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return(true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return(new ServiceBinder<>(this));
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    // Constantes.
    public static final String ACTION_START                 = "com.Ralrevan.RemediosNaturales.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE            = "com.Ralrevan.RemediosNaturales.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE            = "com.Ralrevan.RemediosNaturales.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM              = "com.Ralrevan.RemediosNaturales.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD              = "com.Ralrevan.RemediosNaturales.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE                = "com.Ralrevan.RemediosNaturales.AudioCache.action.DELETE";

    /**
     * Actions of the broadcasts this service sends to its listeners.
     */
    public static final String BROADCAST_STATUS_CHANGE      = "com.Ralrevan.RemediosNaturales.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR              = "com.Ralrevan.RemediosNaturales.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED            = "com.Ralrevan.RemediosNaturales.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED             = "com.Ralrevan.RemediosNaturales.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING        = "com.Ralrevan.RemediosNaturales.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_SAVED              = "com.Ralrevan.RemediosNaturales.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED          = "com.Ralrevan.RemediosNaturales.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED         = "com.Ralrevan.RemediosNaturales.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE   = "com.Ralrevan.RemediosNaturales.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Public extra keys that callers use in start intents and read from broadcasts.
     */
    public static final String EXTRA_FILENAME               = "com.Ralrevan.RemediosNaturales.extra.FILENAME";
    public static final String EXTRA_STATUS                 = "com.Ralrevan.RemediosNaturales.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE          = "com.Ralrevan.RemediosNaturales.extra.ERROR_MESSAGE";
    public static final String EXTRA_TO_PATH                = "com.Ralrevan.RemediosNaturales.extra.TO_PATH";
    public static final String EXTRA_FILE                   = "com.Ralrevan.RemediosNaturales.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED        = "com.Ralrevan.RemediosNaturales.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE       = "com.Ralrevan.RemediosNaturales.extra.MERGE_AND_DELETE";

    /**
     * Extra keys used only in intents exchanged with the helper services.
     */
    private static final String EXTRA_FROM_URI                  = "com.Ralrevan.RemediosNaturales.extra.FROM_URI";
    private static final String EXTRA_ACCEPT_HEADER             = "com.Ralrevan.RemediosNaturales.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY                  = "com.Ralrevan.RemediosNaturales.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT           = "com.Ralrevan.RemediosNaturales.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME      = "com.Ralrevan.RemediosNaturales.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP                 = "com.Ralrevan.RemediosNaturales.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE                 = "com.Ralrevan.RemediosNaturales.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES   = "com.Ralrevan.RemediosNaturales.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES            = "com.Ralrevan.RemediosNaturales.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES               = "com.Ralrevan.RemediosNaturales.extra.TOTAL_BYTES";
    private static final String EXTRA_KEY                       = "com.Ralrevan.RemediosNaturales.extra.KEY";
    private static final String EXTRA_PATH                      = "com.Ralrevan.RemediosNaturales.extra.PATH";

    // Acciones y mensajes de los servicios auxiliares.
    private static final String DOWNLOADER_ACTION_CANCEL            = "com.Ralrevan.RemediosNaturales.FileDownloader.action.CANCEL";
    /**
     * Reply actions from the file downloader, all handled by FileDownloaderReceiver.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED     = "com.Ralrevan.RemediosNaturales.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING    = "com.Ralrevan.RemediosNaturales.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS       = "com.Ralrevan.RemediosNaturales.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED      = "com.Ralrevan.RemediosNaturales.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR          = "com.Ralrevan.RemediosNaturales.FileDownloader.broadcast.ERROR";

    /**
     * Reply actions from the cache saver, handled by AudioCacheSaverReceiver.
     */
    private static final String SAVER_BROADCAST_SAVED               = "com.Ralrevan.RemediosNaturales.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED           = "com.Ralrevan.RemediosNaturales.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR               = "com.Ralrevan.RemediosNaturales.AudioCacheSaver.broadcast.ERROR";

    /**
     * Reply actions from the cache loader, handled by AudioCacheLoaderReceiver.
     */
    private static final String LOADER_BROADCAST_LOADED             = "com.Ralrevan.RemediosNaturales.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND     = "com.Ralrevan.RemediosNaturales.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED          = "com.Ralrevan.RemediosNaturales.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR              = "com.Ralrevan.RemediosNaturales.AudioCacheLoader.broadcast.ERROR";

    /**
     * The request action sent to the updater, followed by its reply actions, handled by
     * AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED       = "com.Ralrevan.RemediosNaturales.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED             = "com.Ralrevan.RemediosNaturales.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED         = "com.Ralrevan.RemediosNaturales.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR             = "com.Ralrevan.RemediosNaturales.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Used both to create the channel and to build the notification; the two must match.
     */
    private static final String NOTIFICATION_CHANNEL_ID             = "audio_cache";

    /**
     * Receptor de instrucciones del objeto cargador del archivo de caché.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Replies with a blank name are ignored in the LOADED branch.
            String action = intent.getAction();

            if(LOADER_BROADCAST_LOADED.equals(action))
            {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if((name != null) && (name.length() > 0))
                {
                    boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if(merge)
                    {
                        // Se mezcla el caché cargado con el caché activo.
                        AudioCacheMap cacheMap = (name.equals(currentName)) ? null : findMap(name);
                        if(cacheMap != null)
                        {
                            cacheMap.cacheListener = cacheListener;
                            cacheMap.statusListener = broadcastListener;
                            // The loaded map takes in the active one and becomes active under
                            // currentName. Example: with "a" active, merging "b" makes B take A's
                            // items, registers B as "a", deletes file "b", marks it not found and
                            // unregisters "b".
                            if((cacheMap != cache) && (cache != null)) cacheMap.merge(cache);
                            cache = cacheMap;
                            registerMap(currentName, cache);

                            // Se elimina el archivo de caché ya mezclado.
                            File file = getFileStreamPath(name);
                            final String path = file.getAbsolutePath();
                            if(file.exists())
                            {
                                // The result is ignored. The file is marked not found below either
                                // way, so a leftover file is not merged again.
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                                {
                                    @Override
                                    public final void onDeleteFinished(boolean success)
                                    {
                                    }
                                });

                                deleter.execute(path);
                            }
                            markNotFound(AudioCacheService.this, name);
                            registerMap(name, null);
                            // Stamped so the next saveIfChanged writes the merged map under the
                            // current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    }
                    else
                    {
                        // Si el archivo cargado es el archivo activo, se activa su mapa.
                        if(name.equals(currentName))
                        {
                            // Runs activateFile again. It now finds the registered map and merges
                            // the previous active map into it when the two are different objects.
                            activateFile(name, true);
                            if(name.equals(nextName)) nextName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                            // Cleared only after activation, so a repeated startLoader for this
                            // name cannot slip in while the map is being set up.
                            loadingName = "";
                        }
                        // A file loaded while another is active is registered only, and may be
                        // loaded again.
                        else if(name.equals(loadingName)) loadingName = "";
                    }
                }
            }
            else if(LOADER_BROADCAST_CANCELLED.equals(action))
            {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for other names, including merge loads, are dropped without a broadcast.
                if((name != null) && name.equals(loadingName))
                {
                    broadcastCancelled(name);
                    loadingName = "";
                }
            }
            else if(LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
            {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file for a merge is marked, so later loadAndMerge calls skip it. A
                // missing file for a plain load is reported only if it is still the load in
                // progress.
                if(merge) markNotFound(AudioCacheService.this, name);
                else
                {
                    if((name != null) && name.equals(loadingName))
                    {
                        broadcastGenericError();
                        loadingName = "";
                    }
                }
            }
            else if(LOADER_BROADCAST_ERROR.equals(action))
            {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge errors are silent and the file is not marked, so a later loadAndMerge for
                // the same name tries again.
                if(!merge && (name != null) && name.equals(loadingName))
                {
                    broadcastGenericError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Receptor de instrucciones del guardador del archivo de caché.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(SAVER_BROADCAST_SAVED.equals(action))
            {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if((name != null) && name.equals(savingName))
                {
                    // Uses the save's start time, not the time of this reply. Example: save
                    // started at 1000, a change at 1500, SAVED arrives; lastSaveTime becomes 1000
                    // and 1500 > 1000 keeps the map marked changed.
                    lastSaveTime = savingTime;
                    broadcastSaved(name);
                    savingName = "";
                    // A load waiting for this save starts only after the save has finished, in
                    // whatever way it finished.
                    if((nextName != null) && (nextName.length() > 0))
                    {
                        startLoader(nextName);
                        nextName = "";
                    }
                }
            }
            else if(SAVER_BROADCAST_CANCELLED.equals(action))
            {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if((name != null) && name.equals(savingName))
                {
                    // lastSaveTime is left unchanged, so the cancelled changes still count as
                    // unsaved.
                    broadcastCancelled(name);
                    savingName = "";
                    if((nextName != null) && (nextName.length() > 0))
                    {
                        startLoader(nextName);
                        nextName = "";
                    }
                }
            }
            else if(SAVER_BROADCAST_ERROR.equals(action))
            {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if((name != null) && name.equals(savingName))
                {
                    // lastSaveTime is left unchanged, so the next saveIfChanged tries again.
                    broadcastGenericError();
                    savingName = "";
                    if((nextName != null) && (nextName.length() > 0))
                    {
                        startLoader(nextName);
                        nextName = "";
                    }
                }
            }
        }
    }

    /**
     * Receptor de instrucciones del descargador de archivos.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the reply was tagged with the file that is active now; replies tagged with
            // an earlier file come out false.
            boolean isLoaded = (name != null) && name.equals(currentName);

            // Los mensajes se procesan si pertenecen al caché activo o si la clave ya está en el caché.
            if(DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                // cache is not null-checked here because onDestroy unregisters this receiver
                // before clearing the map.
                if((key != null) && (key.length() > 0) && (isLoaded || cache.contains(key)))
                {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Keys reported as downloading are marked pending even when another active
                    // file queued them.
                    addPending(key);
                    broadcastDownloading(key, path);
                }
            }
            // Written as a new if rather than else-if, but the action strings all differ, so at
            // most one branch runs per reply.
            if(DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if((key != null) && (key.length() > 0))
                {
                    // Updates the active map when the reply is for the active file or the key
                    // already exists in it.
                    if(isLoaded || cache.contains(key))
                    {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if(autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(autoplayIntent != null)
                            {
                                try
                                {
                                    // A cancelled PendingIntent is ignored, and the download is
                                    // still recorded and announced.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Must be computed before the key is removed below, or isPending would
                        // always be false and the counter would never drop.
                        boolean counted = isLoaded || isPending(key);
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            // Reset to null when empty, as everywhere else the set shrinks.
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if(counted)
                        {
                            activeDownloads--;
                            // The last counted download saves changes and removes the
                            // notification. Example: two queued downloads give 2; the first reply
                            // gives 1, the second gives 0 and saves.
                            if(activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Even if the active map was just updated, a reply tagged with another file
                    // also goes to the updater to write that file.
                    if(!isLoaded)
                    {
                        // El archivo pertenece a otro caché: se actualiza ese caché en segundo plano.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if((name != null) && (name.length() > 0) && (key != null) && (key.length() > 0) && (path != null) && (path.length() > 0))
                        {
                            Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every extra from the downloader reply, including the autoplay
                            // flag and intent, then sets name, key and path on top.
                            if(intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, name);
                            updaterIntent.putExtra(EXTRA_KEY, key);
                            updaterIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if(DOWNLOADER_BROADCAST_PROGRESS.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if((key != null) && (key.length() > 0) && (isLoaded || cache.contains(key)))
                {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String fullPath = intent.getStringExtra(EXTRA_TO_PATH);

                    String fileName = "";
                    if(fullPath != null)
                    {
                        // Keeps the text after the last '/' or, failing that, the last '\'.
                        // Example: "/x/audio/abc.mp3" gives "abc.mp3"; a path with neither
                        // separator is shown whole.
                        int position = fullPath.lastIndexOf('/');
                        if(position < 0) position = fullPath.lastIndexOf('\\');
                        if(position >= 0) fileName = fullPath.substring(position + 1);
                        else fileName = fullPath;
                    }

                    // Byte counts are cast to int for setProgress; the bar is determinate.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) total, (int) progress, false).build();
                    // Updates the same notification id used by startForeground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if(DOWNLOADER_BROADCAST_CANCELLED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if((key != null) && (key.length() > 0) && (isLoaded || cache.contains(key)))
                {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    // Only counted downloads decrement, as in the DOWNLOADED branch.
                    if(isLoaded || isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if(DOWNLOADER_BROADCAST_ERROR.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if((key != null) && (key.length() > 0) && (isLoaded || cache.contains(key)))
                {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // Uses the helper's message when it sends one, otherwise the generic error
                    // without a message.
                    if((error != null) && (error.length() > 0)) broadcastError(error);
                    else broadcastGenericError();

                    if(isLoaded || isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which writes a finished download into a cache file other
     * than the active one. Only keys still pending here are counted and decrease activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(UPDATER_BROADCAST_SAVED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // A key the active map holds and no longer awaits was played and reported when
                    // its download finished.
                    boolean reported = !isPending(key) && cache.contains(key);

                    // Autoplay is skipped for keys already played by the downloader branch, so
                    // playback starts at most once per download across the two replies.
                    boolean autoplay = !reported && intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Only keys in pendingDownloads were counted, so only they decrement
                    // activeDownloads. Others are just reported as downloaded, if not yet reported.
                    if(isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if(activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else if(!reported) broadcastDownloaded(key, path);
                }
            }
            else if(UPDATER_BROADCAST_CANCELLED.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Cancellation only releases a counted key; no broadcast is sent.
                if((key != null) && (key.length() > 0) && isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if(UPDATER_BROADCAST_ERROR.equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                // As with cancellation, an error only releases a counted key and sends no
                // broadcast.
                if((key != null) && (key.length() > 0) && isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
