package com.taldenix.atifaslamsongs;

/** The app's styleable attribute sets, as aapt declares them from res/values/attrs.xml. */
final class AppAttrs {
    private AppAttrs() {
    }

    static final class AspectRatioImageViewAttrs {
        /** 0 adjust (flags: width 1, height 2), 1 heightRatio, 2 relativeTo, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AspectRatioImageViewAttrs() {
        }
    }
}
