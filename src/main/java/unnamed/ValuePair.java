package unnamed;

/** An entry of a ProtocolConfig; no member of it is read. */
public final class ValuePair {
}
