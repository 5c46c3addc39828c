// Stand-in for the video player library's Event (the library is not served): called members only.
package com.brightcove.player.event;

import java.util.HashMap;
import java.util.Map;

public class Event {

    public final Map<String, Object> properties;

    private final String type;

    private boolean prevented;

    /** Who asked for this event with EventEmitter.request; EventEmitter.respond answers it. */
    final EventListener responseListener;

    Event(String type, Map<String, Object> properties, EventListener responseListener) {
        this.type = type;
        this.properties = properties == null
                ? new HashMap<String, Object>() : new HashMap<String, Object>(properties);
        this.responseListener = responseListener;
    }

    public String getType() {
        return type;
    }

    public void preventDefault() {
        prevented = true;
    }

    public boolean isPrevented() {
        return prevented;
    }

    @Override
    public String toString() {
        return type + properties;
    }
}
