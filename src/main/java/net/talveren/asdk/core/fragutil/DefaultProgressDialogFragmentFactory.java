/*
 * Returns a new SimpleProgressDialogFragment built from a default Settings object on every call,
 * so each caller gets its own fragment.
 */
package net.talveren.asdk.core.fragutil;

/**
 * Creates a progress dialog without title that shows the localized "please wait" message.
 */
public class DefaultProgressDialogFragmentFactory implements ProgressDialogFragmentFactory {

    @Override
    public SimpleProgressDialogFragment newFragment() {
        return SimpleProgressDialogFragment.newInstance(new SimpleProgressDialogFragment.Settings());
    }
}
