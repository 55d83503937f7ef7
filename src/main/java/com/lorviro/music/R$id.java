/*
 * Maps view names to integer IDs for finding the splash screen's text views, the loading layout
 * and the status hint view.
 */
package com.lorviro.music;

public final class R$id {
    public static int layoutLoading = 2131362051;
    public static int status_hint_content = 2131362259;
    public static int tvSplashAgree = 2131362323;
    public static int tvSplashExit = 2131362324;
    public static int tvSplashTip = 2131362325;
    public static int tvSplashTitle = 2131362326;

    private R$id() {
    }
}
