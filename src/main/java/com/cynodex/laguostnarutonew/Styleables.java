package com.cynodex.laguostnarutonew;

/**
 * The attribute arrays the custom views read, each in the index order its view reads it.
 */
final class Styleables {

    private Styleables() {
    }

    static final class AspectRatioStyleable {

        private AspectRatioStyleable() {
        }

        static final int[] AspectRatioImageView = {
                R.attr.aspectMatch, R.attr.heightRatio, R.attr.ratioParent, R.attr.widthRatio };

        static final int[] TintableImageView = { R.attr.tint };

        static final int[] SlidingPanel = { R.attr.animationDuration };
    }
}
