/*
 * Gives the integer resource ID of the splash activity layout.
 */
package com.lorviro.music;

public final class R$layout {
    public static int activity_splash = 2131558428;

    private R$layout() {
    }
}
