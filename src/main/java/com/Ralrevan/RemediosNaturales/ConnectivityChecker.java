package com.Ralrevan.RemediosNaturales;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, as the platform's ConnectivityManager
 * reports it.
 */
public class ConnectivityChecker
{
    public static boolean isConnected()
    {
        Context context = getApplication();
        if(context == null) return(false);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager == null) return(false);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return((info != null) && info.isConnected());
    }

    /**
     * Callers hold no Context, so the process's application is asked of ActivityThread, which
     * every app process has; null if it cannot be had.
     */
    static Context getApplication()
    {
        try
        {
            return((Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
        }
        catch(Exception e)
        {
            return(null);
        }
    }
}
