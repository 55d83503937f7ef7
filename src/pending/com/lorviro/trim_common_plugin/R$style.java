package com.lorviro.trim_common_plugin;

/**
 * Holds a single integer style resource identifier; cannot be instantiated.
 */
public final class R$style {
    public static int DialogBottomToTopAnimation_onlyShow = 2132017446;

    private R$style() {
    }
}
