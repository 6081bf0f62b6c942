package com.melvevik.oussamaansalmane;

public class AdHelper {
    public static void initialize() {
    }

    public static void attach(android.app.Activity activity, android.widget.LinearLayout layout) {
    }

    public static void resume() {
    }
}
