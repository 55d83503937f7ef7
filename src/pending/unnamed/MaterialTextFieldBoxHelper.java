package unnamed;

/**
 * Adds nothing; passes the given end layout straight to EndIconDelegate.
 */
public class MaterialTextFieldBoxHelper extends EndIconDelegate {
    public MaterialTextFieldBoxHelper(com.google.android.material.textfield.a endLayout) {
        super(endLayout);
    }
}
