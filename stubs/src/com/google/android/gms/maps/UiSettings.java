/* Stand-in for Google Maps' UiSettings (play-services-maps): the map's controls; with no
 * renderer there are none. */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /** With no renderer there is no button to show or hide. */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
