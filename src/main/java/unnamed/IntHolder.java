/*
 * Mutable holder for a single int, zero until setValue replaces it.
 */
package unnamed;

public final class IntHolder
{
	private int value;
	
	public IntHolder()
	{
	}
	
	public final int getValue()
	{
		return this.value;
	}
	
	public final void setValue(int value)
	{
		this.value = value;
	}
}
