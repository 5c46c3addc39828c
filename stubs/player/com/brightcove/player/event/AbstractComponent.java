// Stand-in for the video player library's AbstractComponent (the library is not served): called members only.
package com.brightcove.player.event;

public abstract class AbstractComponent {

    protected final EventEmitter eventEmitter;

    protected AbstractComponent(EventEmitter eventEmitter, Class<?> componentClass) {
        this.eventEmitter = eventEmitter;
    }
}
