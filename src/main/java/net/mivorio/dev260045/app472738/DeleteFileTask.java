package net.mivorio.dev260045.app472738;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the listener on the main thread whether it is
 * gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface TaskResultListener
    {
        void onResult(boolean result);
    }

    private final TaskResultListener listener;

    public DeleteFileTask(TaskResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (listener != null)
            listener.onResult(result);
    }
}
