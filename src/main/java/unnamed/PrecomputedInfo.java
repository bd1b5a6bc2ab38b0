package unnamed;

/** Marks data precomputed for one point to speed up its multiplication. */
interface PrecomputedInfo {
}
