// Stand-in for the video player library's @ListensFor (the library is not served): called members only.
package com.brightcove.player.event;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ListensFor {

    String[] events();
}
