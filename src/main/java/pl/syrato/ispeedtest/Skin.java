package pl.syrato.ispeedtest;

/** Look of the speed test page and of the screen around it. */
public enum Skin {
    DARK, BRIGHT
}
