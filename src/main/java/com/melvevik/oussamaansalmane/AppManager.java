package com.melvevik.oussamaansalmane;

/** The app-wide manager singleton, created on first use of Holder.INSTANCE. */
public class AppManager {
    private AppManager() {
    }

    public static class Holder {
        public static final AppManager INSTANCE = new AppManager();
    }
}
