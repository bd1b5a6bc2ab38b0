package android.support.v4.content;

/**
 * Empty marker interface.
 */
public interface Marker {
}
