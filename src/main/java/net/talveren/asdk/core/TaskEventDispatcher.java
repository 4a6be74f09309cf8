/*
 * Keeps the registered TaskEventListener objects in a CopyOnWriteArrayList, so a listener can be
 * added while an event is being delivered without disturbing the loop in progress.
 */
package net.talveren.asdk.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.api.GreePlatformListener;

/**
 * Delivers task events (a dialog or screen opened, closed, cancelled, ...) to the listeners
 * registered on the platform. Each listener gets the caller's map with the class type, event type
 * and instance added to it.
 */
public class TaskEventDispatcher {

    private final List<GreePlatformListener.TaskEventListener> mListeners =
            new CopyOnWriteArrayList<GreePlatformListener.TaskEventListener>();

    public void addListener(GreePlatformListener.TaskEventListener listener) {
        mListeners.add(listener);
    }

    public void dispatchEvent(int classType, int eventType, Object instance, Map<String, Object> params) {
        // The three keys are written into the caller's own map, so params must be non-null and
        // mutable. Any values already under these keys are replaced, and every listener receives
        // the same map object.
        params.put(GreePlatformListener.KEY_CLASS_TYPE, classType);
        params.put(GreePlatformListener.KEY_EVENT_TYPE, eventType);
        params.put(GreePlatformListener.KEY_INSTANCE, instance);
        for (GreePlatformListener.TaskEventListener listener : mListeners) {
            listener.onEvent(params);
        }
    }
}
