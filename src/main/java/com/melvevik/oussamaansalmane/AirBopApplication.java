package com.melvevik.oussamaansalmane;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application base class: that service is not rebuilt
 * here, so this is a plain Application that lets the app's own code run.
 */
public class AirBopApplication extends Application {
}
