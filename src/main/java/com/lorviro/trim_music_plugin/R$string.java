/*
 * Static resource IDs for four download and upload status strings; the private constructor blocks
 * instantiation.
 */
package com.lorviro.trim_music_plugin;

public final class R$string {
    public static int downloaded = 2131951711;
    public static int downloading = 2131951712;
    public static int uploaded = 2131953031;
    public static int uploading = 2131953032;

    private R$string() {
    }
}
