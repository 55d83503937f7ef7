/*
 * Gives integer IDs of the app's themes for applying to activities or windows.
 */
package com.lorviro.music;

public final class R$style {
    public static int FlutterTheme = 2132017451;
    public static int LaunchTheme = 2132017453;
    public static int NormalTheme = 2132017475;

    private R$style() {
    }
}
