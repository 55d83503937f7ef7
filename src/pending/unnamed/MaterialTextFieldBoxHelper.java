package unnamed;

/**
 * Adds nothing; passes the given delegate straight to EndIconDelegate.
 */
public class MaterialTextFieldBoxHelper extends EndIconDelegate {
    public MaterialTextFieldBoxHelper(com.google.android.material.textfield.a endIconDelegate) {
        super(endIconDelegate);
    }
}
