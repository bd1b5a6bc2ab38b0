package unnamed;

/**
 * A caption and its value, one under the other, each with a ViewStyler style id.
 */
public final class LabelPairModel implements android.support.v4.content.ScreenComponent {
	private final Label label1;
	private final int style1;
	private final Label label2;
	private final int style2;

	public LabelPairModel(final Label label1, final int style1, final Label label2, final int style2) {
		this.label1 = label1;
		this.style1 = style1;
		this.label2 = label2;
		this.style2 = style2;
	}

	public final Label getLabel1() {
		return this.label1;
	}

	public final int getStyle1() {
		return this.style1;
	}

	public final Label getLabel2() {
		return this.label2;
	}

	public final int getStyle2() {
		return this.style2;
	}
}
