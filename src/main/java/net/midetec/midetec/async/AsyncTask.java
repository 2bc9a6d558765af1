package net.midetec.midetec.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a background thread, one task after the other.
 * onPreExecute runs on the calling (UI) thread before the work; onPostExecute, or
 * onBackgroundError when doInBackground throws, runs afterwards on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params params);

    protected void onPostExecute(Result result) {
    }

    protected void onBackgroundError(Exception e) {
    }

    public final void execute() {
        execute(null);
    }

    public final void execute(final Params params) {
        onPreExecute();
        mExecutor.execute(() -> {
            try {
                final Result result = doInBackground(params);
                mHandler.post(() -> onPostExecute(result));
            } catch (final Exception e) {
                mHandler.post(() -> onBackgroundError(e));
            }
        });
    }
}
