package net.talveren.asdk.core.fragutil;

import android.support.v4.app.Fragment;

/**
 * A Fragment used as a wrapper to retain a model object
 * over orientation change.
 * <p/>
 * Retained fragments stay in the FragmentManager until they are removed, so be sure to
 * remove them when you're finished with them or they will keep taking up memory.
 *
 */
public class RetainedObjectFragment extends Fragment  {
    /**
     * Shared by all instances and incremented only inside the synchronized newInstance; it starts
     * again at 0 in a new process.
     */
    private static int idCounter = 0;

    private Object retainedObject;
    private String uniqueTag;

    /**
     * Creates a retained fragment holding the given object. A counter makes the tag of
     * each instance unique.
     */
    public static synchronized RetainedObjectFragment newInstance(Object retainedObject) {
        final RetainedObjectFragment frag = new RetainedObjectFragment();
        // Keeps this instance, and so retainedObject, across configuration changes; the object is
        // not in the arguments, so it does not survive process death.
        frag.setRetainInstance(true);
        frag.uniqueTag = new StringBuilder()
            .append(RetainedObjectFragment.class.getName())
            .append("-")
            .append(idCounter++)
            .toString();
        frag.retainedObject = retainedObject;
        return frag;
    }


    /**
     * Call to get the unique tag for this fragment upon creation -- you can hold on to
     * this tag and retrieve the fragment out of the FragmentManager at some later time.
     */
    public String getUniqueTag() {
        return uniqueTag;
    }


    /**
     * Fetches the retained model object
     */
    public Object getRetainedObject() {
        return retainedObject;
    }
}
