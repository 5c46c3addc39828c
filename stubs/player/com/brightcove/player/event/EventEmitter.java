// Stand-in for the video player library's EventEmitter (the library is not served): called members only.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Calls the listeners of an event's type in the order they were added. */
public class EventEmitter {

    private final Map<String, Map<Integer, EventListener>> listeners =
            new LinkedHashMap<String, Map<Integer, EventListener>>();

    private int nextToken;

    /** Adds a listener for a type and returns the token that removes it. */
    public synchronized int on(String type, EventListener listener) {
        Map<Integer, EventListener> ofType = listeners.get(type);
        if (ofType == null) {
            ofType = new LinkedHashMap<Integer, EventListener>();
            listeners.put(type, ofType);
        }
        ofType.put(nextToken, listener);
        return nextToken++;
    }

    public synchronized void off(String type, int token) {
        Map<Integer, EventListener> ofType = listeners.get(type);
        if (ofType != null) {
            ofType.remove(token);
        }
    }

    public void emit(String type, Map<String, Object> properties) {
        dispatch(new Event(type, properties, null));
    }

    /** Emits an event whose listeners may answer it with respond(event). */
    public void request(String type, Map<String, Object> properties, EventListener responseListener) {
        dispatch(new Event(type, properties, responseListener));
    }

    /** Hands the event back to whoever requested it. */
    public void respond(Event event) {
        if (event.responseListener != null) {
            event.responseListener.processEvent(event);
        }
    }

    private void dispatch(Event event) {
        List<EventListener> toCall;
        synchronized (this) {
            Map<Integer, EventListener> ofType = listeners.get(event.getType());
            toCall = ofType == null
                    ? new ArrayList<EventListener>() : new ArrayList<EventListener>(ofType.values());
        }
        for (EventListener listener : toCall) {
            listener.processEvent(event);
        }
    }
}
