/*
 * Lets callers supply their own progress dialog by returning a fresh fragment from newFragment.
 */
package net.talveren.asdk.core.fragutil;

/**
 * Creates the progress dialog fragment that {@link LoadWaitRetainManager} shows while loading.
 */
public interface ProgressDialogFragmentFactory {

    SimpleProgressDialogFragment newFragment();
}
