package com.melvevik.oussamaansalmane;

/** The app-wide service manager singleton, created on first use of Holder.INSTANCE. */
public class AppServiceManager {
    private AppServiceManager() {
    }

    public static class Holder {
        public static final AppServiceManager INSTANCE = new AppServiceManager();
    }
}
