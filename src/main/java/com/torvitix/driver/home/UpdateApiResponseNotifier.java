/*
 * Callback invoked when an order status update is accepted by the server.
 */
package com.torvitix.driver.home;

public interface UpdateApiResponseNotifier {
    void successResponseNotifier();
}
