package unnamed;

/** An elliptic curve as KeyUtils holds it (a GroupParams). */
public interface PublicParams {
}
