/* Stand-in for Google Play services location (stubs/): the real client needs the Play services app. */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** The fixes delivered together, oldest first. */
public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
