/*
 * Byte-size helpers for big integers, plus a vote combiner. combineVotes checks three vote sets in
 * turn, each for a null set, a null vote list, a threshold outside 0 to 1, and a null vote or a
 * weight outside 0 to 1. It then tallies each set with tallyVotes and packs the three 0/1 results
 * into one byte. Each check has its own ValidationException code, and other failures are wrapped
 * as -5050.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Vector;

public class VotingUtils {

    /**
     * Rounds the bit length up to whole bytes: 9 bits gives (9 + 7) / 8 = 2, 16 bits gives 2, and
     * 0 bits gives 0.
     */
    public static int getByteLength(BitSized value) {
        return (value.getBitLength() + Byte.SIZE - 1) / Byte.SIZE;
    }

    /**
     * Fits the big-endian two's-complement bytes of bigInt to exactly the given length. Longer
     * arrays keep their low-order end: 255 encodes as 00 FF, so a length of 1 gives FF. Shorter
     * arrays are left-padded with zero bytes: 1 with length 4 gives 00 00 00 01. When the lengths
     * match, the toByteArray array itself is returned.
     */
    public static byte[] toFixedLength(BigInteger bigInt, int bytes) {
        byte[] array = bigInt.toByteArray();
        byte[] result;
        if (bytes < array.length) {
            result = new byte[bytes];
            System.arraycopy(array, array.length - result.length, result, 0, result.length);
        } else if (bytes > array.length) {
            result = new byte[bytes];
            System.arraycopy(array, 0, result, result.length - array.length, array.length);
        } else {
            result = array;
        }

        return result;
    }

    public static byte combineVotes(VoteSet set1, VoteSet set2, VoteSet set3) {
        try {
            int voteIndex;
            float weight;
            byte tally1;
            byte tally2;
            byte tally3;
            byte bits = 0;

            try {
                if (set1 == null) {
                    throw new ValidationException(-5_051);
                }

                Vector<Vote> votes1 = set1.getVotes();
                if (votes1 == null) {
                    throw new ValidationException(-5_052);
                }

                float threshold1 = set1.getThreshold();
                if (threshold1 < 0.0F || threshold1 > 1.0F) {
                    throw new ValidationException(-5_053);
                }

                for(int i = 0; i < votes1.size(); i++) {
                    Vote vote = votes1.elementAt(i);
                    if (vote == null) {
                        throw new ValidationException(-5_054);
                    }

                    weight = vote.getWeight();
                    if (weight < 0.0F || weight > 1.0F) {
                        throw new ValidationException(-5_055);
                    }
                }

                if (set2 == null) {
                    throw new ValidationException(-5_056);
                }

                Vector<Vote> votes2 = set2.getVotes();
                if (votes2 == null) {
                    throw new ValidationException(-5_057);
                }

                float threshold2 = set2.getThreshold();
                if (threshold2 < 0.0F || threshold2 > 1.0F) {
                    throw new ValidationException(-5_058);
                }

                for(voteIndex = 0; voteIndex < votes2.size(); ++voteIndex) {
                    Vote vote = votes2.elementAt(voteIndex);
                    if (vote == null) {
                        throw new ValidationException(-5_059);
                    }

                    weight = vote.getWeight();
                    if (weight < 0.0F || weight > 1.0F) {
                        throw new ValidationException(-5_060);
                    }
                }

                if (set3 == null) {
                    throw new ValidationException(-5_061);
                }

                Vector<Vote> votes3 = set3.getVotes();
                if (votes3 == null) {
                    throw new ValidationException(-5_062);
                }

                float threshold3 = set3.getThreshold();
                if (threshold3 < 0.0F || threshold3 > 1.0F) {
                    throw new ValidationException(-5_063);
                }

                // The third set is checked like the others; all three sets are tallied only after
                // its last vote passes, so no tally runs on an invalid set.
                voteIndex = 0;
                while(true) {
                    if (voteIndex >= votes3.size()) {
                        tally1 = tallyVotes(set1);
                        tally2 = tallyVotes(set2);
                        tally3 = tallyVotes(set3);
                        break;
                    }

                    Vote vote = votes3.elementAt(voteIndex);
                    if (vote == null) {
                        throw new ValidationException(-5_064);
                    }

                    weight = vote.getWeight();
                    if (weight < 0.0F || weight > 1.0F) {
                        throw new ValidationException(-5_065);
                    }

                    voteIndex++;
                }
            } catch (ValidationException e) {
                throw e;
            } catch (Exception e) {
                throw new ValidationException(-5_050, e);
            }

            // Packs set1 into bit 2, set2 into bit 1 and set3 into bit 0: tallies 1, 0, 1 give 4 +
            // 0 + 1 = 5, so the result always lies from 0 to 7.
            bits = (byte)(bits + (tally1 << 2));
            bits = (byte)(bits + (tally2 << 1));
            bits = (byte)(bits + tally3);
            return bits;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Sums the weights of selected votes and returns 1 only when the sum is strictly above the
     * threshold. With threshold 0.5, a single selected vote of weight 0.5 gives 0, while selected
     * weights 0.5 and 0.25 sum to 0.75 and give 1. An empty list sums to 0 and always gives 0,
     * since thresholds are at least 0.
     */
    private static byte tallyVotes(VoteSet set) {

        Vector<Vote> votes = set.getVotes();
        float selectedWeight = 0;

        for (int i = 0; i < votes.size(); i++) {
            Vote vote = votes.elementAt(i);
            if (vote.isSelected()) {
                selectedWeight += vote.getWeight();
            }
        }

        return (byte)(selectedWeight > set.getThreshold()? 1 : 0);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
