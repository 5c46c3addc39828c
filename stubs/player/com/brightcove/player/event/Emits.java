// Stand-in for the video player library's @Emits (the library is not served): called members only.
package com.brightcove.player.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Emits {

    String[] events();
}
