package com.melvevik.oussamaansalmane;

/** The largest bitmap size a hardware canvas takes, as MaxTextureSizeLinearLayout records it. */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
