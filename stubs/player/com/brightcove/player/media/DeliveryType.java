// Stand-in for the video player library's DeliveryType (the library is not served): called members only.
package com.brightcove.player.media;

public enum DeliveryType {
    WVM, MP4, UNKNOWN
}
