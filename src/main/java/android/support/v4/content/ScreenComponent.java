package android.support.v4.content;

/**
 * A component of a screen (ScreenModel): text, input, image, list and the other view models.
 */
public interface ScreenComponent {
}
