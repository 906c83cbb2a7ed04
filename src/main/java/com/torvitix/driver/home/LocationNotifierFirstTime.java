package com.torvitix.driver.home;

/**
 * Told once, when MainActivity gets the driver's first location fix.
 */
public interface LocationNotifierFirstTime {
    void onLocationFindFirstTime(boolean isLocationFound);
}
