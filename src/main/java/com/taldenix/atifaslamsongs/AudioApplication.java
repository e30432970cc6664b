package com.taldenix.atifaslamsongs;

import android.app.Application;

/** The app's process start: hands NetworkUtils the context it needs. */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Set once per process, before any activity or service of the app is created.
        NetworkUtils.context = this;
    }
}
