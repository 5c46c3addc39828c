// Stand-in for the video player library's EventListener (the library is not served): called members only.
package com.brightcove.player.event;

public interface EventListener {

    void processEvent(Event event);
}
