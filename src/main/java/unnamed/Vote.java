/*
 * Immutable ballot holding whether it is selected and its weight, which VotingUtils requires to
 * lie from 0 to 1.
 */
package unnamed;

public final class Vote {
    private boolean selected;
    private float weight;

    public Vote(boolean selected, float weight) {
        this.selected = selected;
        this.weight = weight;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final float getWeight() {
        return this.weight;
    }
}
