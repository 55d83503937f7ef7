/*
 * Gives the integer resource ID of the raw resource named public_key.
 */
package com.tencent.bugly.pro.common;

public final class R$raw {
    public static int public_key = 2131886080;

    private R$raw() {
    }
}
