package com.melvevik.oussamaansalmane;

public class ViewAttrs {
    public static class Styleable {
        /** adjust (flags), bound (ancestor id), ratioX (width ratio), ratioY (height ratio). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
