/*
 * Nested holders, neither instantiable, for attribute-id arrays. A TypedArray from
 * obtainStyledAttributes with one of these arrays is indexed by position in it, so reordering
 * entries changes which index returns which attribute.
 */
package net.mivorio.dev528355.app520497;

/** Attribute sets of the app's own views, each in the index order its view reads them. */
final class Styleable {

    private Styleable() {
    }

    static final class StyleableAttrs {

        private StyleableAttrs() {
        }

        /** 0 adjust (flags: 1 width, 2 height), 1 heightRatio, 2 parentId, 3 widthRatio. */
        static final int[] AspectRatioImageView = {
                R.attr.adjust, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio};
    }
}
