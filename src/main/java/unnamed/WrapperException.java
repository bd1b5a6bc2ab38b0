/*
 * Checked exception carrying a message and, through the second constructor, a cause.
 */
package unnamed;

public final class WrapperException
extends Exception
{
    public WrapperException(final String message) {
        super(message);
    }
    
    public WrapperException(final String message, final Throwable t) {
        super(message, t);
    }
}
