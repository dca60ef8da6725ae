package com.lannerel.myapp;

/**
 * Styleable attribute arrays used by the app's custom views, taken from the generated R class.
 */
public final class Styleables {

    private Styleables() {
    }

    public static final class Attrs {

        /** Indexes: 0 aspectMatch, 1 heightRatio, 2 referenceView, 3 widthRatio (see res/values/attrs.xml). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Attrs() {
        }
    }
}
