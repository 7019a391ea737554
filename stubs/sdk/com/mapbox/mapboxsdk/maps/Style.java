// Stand-in for the Mapbox Maps SDK's Style (com.mapbox.mapboxsdk.maps): the style URI asked for.
package com.mapbox.mapboxsdk.maps;

public class Style {

    public static class Builder {
        String uri;

        public Builder fromUri(String uri) {
            this.uri = uri;
            return this;
        }
    }
}
