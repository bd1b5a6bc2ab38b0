package unnamed;

/** A pattern of a ProtocolConfig (primary, secondary, tertiary); no member of it is read. */
public final class FlaggedPattern {
}
