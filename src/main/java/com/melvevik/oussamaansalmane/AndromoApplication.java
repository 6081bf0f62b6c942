/*
 * Application subclass that prepares process-wide state. attachBaseContext enables MultiDex before
 * anything else runs. onCreate then creates an event bus and caches the resources and application
 * context in statics, which stay null until onCreate has run. Finally it forces the app, ad and
 * service managers to initialise.
 */
package com.melvevik.oussamaansalmane;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;
    private Bus squareBus;
    private static Resources resources;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        squareBus = new Bus();
        resources = getResources();
        appContext = getApplicationContext();

        // Initialize required manager classes
        AppManager appManager = AppManager.Holder.INSTANCE;
        AdHelper.initialize();
        AppServiceManager serviceManager = AppServiceManager.Holder.INSTANCE;

    }

}
