/*
 * Holds three public static int fields, which a static initializer sets to fixed values when the
 * class loads.
 */
package androidx.fragment;

public final class R$id {
    public static int fragment_container_view_tag;
    public static int special_effects_controller_view_tag;
    public static int visible_removing_fragment_view_tag;

    static {
        R$id.visible_removing_fragment_view_tag = 2131362361;
        R$id.special_effects_controller_view_tag = 2131362242;
        R$id.fragment_container_view_tag = 2131362002;
    }

    /**
     * The private constructor stops other classes from creating instances, so only the static
     * fields are used.
     */
    private R$id() {
        super();
    }
}
