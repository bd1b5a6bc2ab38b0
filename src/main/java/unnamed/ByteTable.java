package unnamed;

/**
 * STAND-IN. A byte encoding table of the white-box cipher (its input randomization or output reordering).
 * The table data is not in the first commit, so this is the identity encoding: transform returns a copy.
 */
public class ByteTable {
	public byte[] transform(byte block[]) {
		return block.clone();
	}
}
