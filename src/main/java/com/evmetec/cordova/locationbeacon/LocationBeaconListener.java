package com.evmetec.cordova.locationbeacon;

import android.location.Location;

/**
 * Receives each new location that the providers deliver.
 */
interface LocationBeaconListener {

    /**
     * When location was received by providers
     *
     * @param location
     */
    void onLocation(Location location);
}
