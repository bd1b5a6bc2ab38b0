package unnamed;

/**
 * A settings-menu item, shown as a page of its own.
 */
public class ActivationItem {
}
