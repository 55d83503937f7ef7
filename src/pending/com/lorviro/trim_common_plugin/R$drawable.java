package com.lorviro.trim_common_plugin;

/**
 * Integer resource identifiers for two drawables; not meant to be instantiated.
 */
public final class R$drawable {
    public static int background_custom_toast = 2131230857;
    public static int background_toast_click_button = 2131230858;

    private R$drawable() {
    }
}
