package com.torvitix.driver.utility;

import android.app.Application;
import android.content.Intent;

/**
 * The app's Application; gives the screens the intent that starts and stops MyService.
 */
public class ApplicationController extends Application {
    private static ApplicationController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Intent getMyServiceInstance() {
        return new Intent(instance, MyService.class);
    }
}
