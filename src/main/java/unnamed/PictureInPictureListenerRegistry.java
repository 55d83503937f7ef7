/*
 * Lets callers register and unregister PipModeListener instances for picture-in-picture mode
 * changes.
 */
package unnamed;

public interface PictureInPictureListenerRegistry {
    void addOnPictureInPictureModeChangedListener(PipModeListener pipModeListener);

    void removeOnPictureInPictureModeChangedListener(PipModeListener pipModeListener);
}
