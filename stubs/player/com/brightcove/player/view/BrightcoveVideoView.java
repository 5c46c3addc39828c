// Stand-in for the video player library's BrightcoveVideoView (the library is not served): called
// members only. It plays nothing: "play" events start it and stopPlayback() stops it.
package com.brightcove.player.view;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;

/**
 * Renders no video: only a "play" event on its own emitter sets the playing flag and stopPlayback
 * clears it, so isPlaying reflects those calls alone.
 */
public class BrightcoveVideoView extends FrameLayout {

    private final EventEmitter eventEmitter = new EventEmitter();

    private final SurfaceView surfaceView;

    private volatile boolean playing;

    public BrightcoveVideoView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        eventEmitter.on("play", new EventListener() {
            @Override
            public void processEvent(Event event) {
                playing = true;
            }
        });
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    public void stopPlayback() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
