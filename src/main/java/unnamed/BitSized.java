package unnamed;

/** A value whose size VotingUtils.getByteLength rounds up to whole bytes. */
public interface BitSized {
	int getBitLength();
}
