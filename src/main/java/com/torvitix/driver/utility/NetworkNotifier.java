/*
 * Callback contract for reporting a location fix or a failure message.
 */
package com.torvitix.driver.utility;

import android.location.Location;

public interface NetworkNotifier {
    void locationUpdates(Location location);

    void locationFailed(String error);
}
