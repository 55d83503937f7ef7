package unnamed;

/**
 * Told when the picture-in-picture mode is entered or left.
 */
public interface PipModeListener {
    void onPictureInPictureModeChanged(boolean isInPictureInPictureMode);
}
