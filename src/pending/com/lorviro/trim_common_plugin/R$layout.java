package com.lorviro.trim_common_plugin;

/**
 * Integer layout resource identifiers passed to LayoutInflater.inflate by the binding classes;
 * instantiation is blocked.
 */
public final class R$layout {
    public static int custom_toast_withclick_layout = 2131558435;
    public static int flutter_fragment_dialog = 2131558453;
    public static int flutter_fragment_dialog_v2 = 2131558454;
    public static int view_trim_toast = 2131558537;

    private R$layout() {
    }
}
