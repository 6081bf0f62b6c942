package com.melvevik.oussamaansalmane;

public class AdHelper {
    public static void initialize() {
    }
}
