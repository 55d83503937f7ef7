package com.lorviro.trim_common_plugin;

/**
 * Integer view identifiers; ViewTrimToastBinding reads toast_action_button and toast_message here
 * to find children and name missing ones in errors.
 */
public final class R$id {
    public static int layout_container = 2131362052;
    public static int layout_fragment = 2131362053;
    public static int mScrollHolder = 2131362071;
    public static int toast_action_button = 2131362299;
    public static int toast_content_layout = 2131362300;
    public static int toast_message = 2131362301;
    public static int tvClickText = 2131362320;
    public static int tvTips = 2131362327;

    private R$id() {
    }
}
