package net.talveren.asdk.core.fragutil;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;

import net.talveren.asdk.core.loader.ResultOrException;

/**
 * Drives a Loader while showing a modal progress dialog, and retains the loaded
 * result across orientation changes.
 * <p/>
 * {@link #load()} first looks for a {@link RetainedObjectFragment} holding the result of a
 * previous load and returns it. Otherwise it starts the Loader and shows the progress dialog,
 * reusing a dialog that is already shown under the same tag. When loading finishes, the result
 * is stored in a new retained fragment, the Loader is destroyed, the dialog is dismissed and
 * the wrapped callbacks are notified.
 * <p/>
 * Call {@link #abandon()} once the result has been consumed to destroy the Loader, dismiss the
 * dialog and remove the retained fragment.
 */
public class LoadWaitRetainManager<T> {
    private static final boolean LOG_DEBUG = false;
    private static final String MY_NAME = LoadWaitRetainManager.class.getSimpleName();
    private static final String LOG_TAG = LoadWaitRetainManager.class.getSimpleName();

    private final int loaderId;
    private final String dialogFragTag;
    private final String retainerFragTag;
    private final FragmentActivity activity;
    private final ProgressDialogFragmentFactory factory;
    private final LoaderManager.LoaderCallbacks<ResultOrException<T,Exception>> callbacks;
    private SimpleProgressDialogFragment dialogFragment;
    
    public LoadWaitRetainManager(final int loaderId,
            final FragmentActivity activity,
            final ProgressDialogFragmentFactory factory,
            final LoaderCallbacks<ResultOrException<T, Exception>> callbacks) {
        if (activity == null) {
            throw new IllegalArgumentException(MY_NAME + " requires a non-null activity");
        }

        if (factory == null) {
            throw new IllegalArgumentException(MY_NAME + " requires a non-null factory");
        }

        if (callbacks == null) {
            throw new IllegalArgumentException(MY_NAME + " requires a non-null callbacks");
        }

        this.loaderId = loaderId;
        this.activity = activity;
        this.factory = factory;
        this.callbacks = callbacks;
        // Both tags derive from loaderId. For example, loaderId 3 gives "progress-dialog-3" and
        // "lwr-retainer-3", so managers in one activity need distinct ids or they share a dialog
        // and a result.
        this.dialogFragTag = ("progress-dialog-" + loaderId);
        this.retainerFragTag = ("lwr-retainer-" + loaderId);
    }

    /**
     * Returns the retained result of a previous load, or starts loading and shows the
     * progress dialog.
     *
     * @return the retained result, or null if loading was started
     */
    @SuppressWarnings("unchecked")
    public ResultOrException<T,Exception> load() {
        ResultOrException<T, Exception> result = null;
        final FragmentManager fm = activity.getSupportFragmentManager();
        final RetainedObjectFragment retained = (RetainedObjectFragment)fm.findFragmentByTag(this.retainerFragTag);

        // A retained result means the load finished before the activity was recreated; it is
        // returned without touching the loader or showing a dialog.
        if (retained != null) {
            result = (ResultOrException<T,Exception>)retained.getRetainedObject();
        } else {
            final MyLoaderCallbacks my_callbacks = new MyLoaderCallbacks(callbacks);
            activity.getSupportLoaderManager().initLoader(loaderId, null, my_callbacks);

            // initLoader() reconnects to a loader that is already running instead of restarting it

            dialogFragment = (SimpleProgressDialogFragment)fm.findFragmentByTag(dialogFragTag);

            // After recreation the FragmentManager restores the old dialog fragment; reusing it
            // avoids stacking a second dialog, and keeping the reference lets it be dismissed
            // later.
            if (dialogFragment == null) {
                dialogFragment = factory.newFragment();
                dialogFragment.show(fm, dialogFragTag);
            }

        }

        return result;
    }

    /**
     * Destroys the loader, dismisses the progress dialog and removes the retained
     * result -- call this once you have saved away the result.
     */
    public void abandon() {
        activity.getSupportLoaderManager().destroyLoader(loaderId);

        if (dialogFragment != null) {
            dialogFragment.dismiss();
            dialogFragment = null;
        }

        final FragmentManager fm = activity.getSupportFragmentManager();
        final Fragment retained = fm.findFragmentByTag(this.retainerFragTag);

        if (retained != null) {
            // commit() throws if the activity has already saved its state, so abandon() must be
            // called before that point.
            fm.beginTransaction().remove(retained).commit();
        }
    }

    private class MyLoaderCallbacks implements LoaderCallbacks<ResultOrException<T, Exception>> {
        private final LoaderCallbacks<ResultOrException<T,Exception>> wrapped;
        
        public MyLoaderCallbacks(final LoaderCallbacks<ResultOrException<T,Exception>> wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Loader<ResultOrException<T,Exception>> onCreateLoader(final int id, final Bundle args) {
            return wrapped.onCreateLoader(id, args);
        }

        @Override
        public void onLoadFinished(final Loader<ResultOrException<T,Exception>> loader, final ResultOrException<T,Exception> data) {
            // The result is stored before the loader is destroyed and the callbacks run, so a
            // load() from a recreated activity finds it instead of starting over.
            final RetainedObjectFragment retained = RetainedObjectFragment.newInstance(data);
            // This can arrive after the activity saved its state, where commit() would throw; the
            // price is that the stored result may be lost if the activity is then destroyed. Added
            // at once, so that an abandon() from the wrapped callbacks finds and removes it.
            activity.getSupportFragmentManager().beginTransaction().add(retained, retainerFragTag).commitNowAllowingStateLoss();
            activity.getSupportLoaderManager().destroyLoader(loaderId);

            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
            }

            dialogFragment = null;
            wrapped.onLoadFinished(loader, data);
        }

        @Override
        public void onLoaderReset(final Loader<ResultOrException<T,Exception>> loader) {
            wrapped.onLoaderReset(loader);
        }
    }
}
