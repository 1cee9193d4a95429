package net.mivorio.dev528355.app520497;

/** Stand-in for the ad service's types, which are not rebuilt here. */
public final class AdTypes {

    private AdTypes() {
    }

    /** Where on a screen an ad goes. */
    public enum Placement {
        CONTENT
    }
}
