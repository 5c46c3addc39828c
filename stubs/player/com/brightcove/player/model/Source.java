// Stand-in for the video player library's Source (the library is not served): called members only.
package com.brightcove.player.model;

import com.brightcove.player.media.DeliveryType;

public class Source {

    private final String url;

    private final DeliveryType deliveryType;

    public Source(String url, DeliveryType deliveryType) {
        this.url = url;
        this.deliveryType = deliveryType;
    }

    public String getUrl() {
        return url;
    }

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    @Override
    public String toString() {
        return url + " (" + deliveryType + ")";
    }
}
