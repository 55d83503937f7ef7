/*
 * Holds integer resource IDs for drawables, such as splash, launch and notification images, which
 * code passes to Android resource lookups.
 */
package com.lorviro.music;

public final class R$drawable {
    public static int audio_service_lyrics = 2131230849;
    public static int bg_exit_button = 2131230861;
    public static int bg_privacy_button = 2131230862;
    public static int icon_music_notification = 2131230897;
    public static int launch_background = 2131230899;
    public static int splash_background = 2131231001;
    public static int splash_icon = 2131231002;
    public static int splash_system_icon = 2131231003;

    /**
     * A private constructor keeps the class from being instantiated.
     */
    private R$drawable() {
    }
}
