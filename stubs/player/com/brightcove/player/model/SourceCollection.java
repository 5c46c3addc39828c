// Stand-in for the video player library's SourceCollection (the library is not served): called members only.
package com.brightcove.player.model;

import java.util.List;

public class SourceCollection {

    private final List<Source> sources;

    public SourceCollection(List<Source> sources) {
        this.sources = sources;
    }

    public List<Source> getSources() {
        return sources;
    }
}
