package de.evdefen.hausenergie;

import android.app.Application;

/** Installs the startup log first, so a failure anywhere in the start is kept for the diagnosis. */
public final class HouseApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        HouseStartupLog.install(this);
    }
}
