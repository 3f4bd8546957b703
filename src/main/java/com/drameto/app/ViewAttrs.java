package com.drameto.app;

/**
 * Attribute sets that the custom views read with obtainStyledAttributes.
 */
final class ViewAttrs {
    static final class Styleable {
        /** 0 = ratio flags, 1 = height ratio, 2 = anchor id, 3 = width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
