/*
 * Gives the integer resource ID of the launcher icon image.
 */
package com.lorviro.music;

public final class R$mipmap {
    public static int ic_launcher = 2131755008;

    private R$mipmap() {
    }
}
