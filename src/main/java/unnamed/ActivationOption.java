package unnamed;

/**
 * A settings-menu option that opens a link.
 */
public class ActivationOption {

	UrlMessage target = new UrlMessage();

	/** A fresh copy of the link template. */
	public UrlMessage getTarget() {
		return new UrlMessage(this.target);
	}
}
