/*
 * Holds a Vector of Vote objects and a threshold; the vector reference is stored and returned as
 * given, without copying.
 */
package unnamed;

import java.util.Vector;

public final class VoteSet {
    private Vector votes;
    private float threshold;

    public VoteSet(Vector votes, float threshold) {
        this.votes = votes;
        this.threshold = threshold;
    }

    public final Vector getVotes() {
        return this.votes;
    }

    public final float getThreshold() {
        return this.threshold;
    }
}
