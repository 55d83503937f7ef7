/*
 * Holds integer IDs of string resources, such as privacy prompt texts, loading messages and module
 * error texts, which code resolves to text at runtime.
 */
package com.lorviro.music;

public final class R$string {
    public static int back_home = 2131951689;
    public static int browser_not_installed = 2131951696;
    public static int init_loading = 2131952786;
    public static int module_cannot_use = 2131952845;
    public static int module_cannot_use_desc = 2131952846;
    public static int privacy = 2131952962;
    public static int privacy_agree = 2131952963;
    public static int privacy_exit = 2131952964;
    public static int privacy_policy = 2131952965;
    public static int privacy_term_service = 2131952966;
    public static int privacy_title = 2131952967;
    public static int trim_name = 2131953028;

    /**
     * A private constructor blocks instances, so the fields are read statically.
     */
    private R$string() {
    }
}
