package unnamed;

/**
 * A template the licence store is created from.
 */
public class StoreTemplate {
}
