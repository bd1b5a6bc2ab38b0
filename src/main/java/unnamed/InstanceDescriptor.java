package unnamed;

/**
 * One instance entry of the licence file.
 */
public class InstanceDescriptor {
}
