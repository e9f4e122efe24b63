package com.Ralrevan.RemediosNaturales;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether all of
 * them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;

        for(String path : paths)
        {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if(file.exists() && !file.delete()) success = false;
        }
        return(success);
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if(callback != null) callback.onDeleteFinished(success);
    }
}
