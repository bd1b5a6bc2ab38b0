package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen handed to ActivityListener.launchView: its state id, header, background, components
 * (android.support.v4.content.ScreenComponent) and buttons (ButtonModel). A scanner view starts the QR scanner
 * instead of drawing.
 */
public final class ScreenModel {
	private final int stateId;
	private final String title;
	private final List components = new ArrayList();
	private final List buttons = new ArrayList();
	private Rgb titleColor = new Rgb(255, 255, 255);
	private Rgb headerColor = new Rgb(0, 84, 147);
	private String imageName;
	private String landscapeImageName;
	private Overlay overlay;
	private Gradient gradient;
	private int layoutMode;
	private boolean disabled;
	private boolean scannerView;
	private int scanCodeType;

	public ScreenModel(final int stateId, final String title) {
		this.stateId = stateId;
		this.title = title;
	}

	public final ScreenModel add(final android.support.v4.content.ScreenComponent component) {
		this.components.add(component);
		return this;
	}

	public final ScreenModel addButton(final ButtonModel button) {
		this.buttons.add(button);
		return this;
	}

	/** Makes this a scanner view: 0 QR, 1 Cronto, any other value both. */
	public final ScreenModel setScanner(final int scanCodeType) {
		this.scannerView = true;
		this.scanCodeType = scanCodeType;
		return this;
	}

	public final ScreenModel setColors(final Rgb titleColor, final Rgb headerColor) {
		this.titleColor = titleColor;
		this.headerColor = headerColor;
		return this;
	}

	public final ScreenModel setBackground(final String imageName, final String landscapeImageName,
			final Gradient gradient, final Overlay overlay) {
		this.imageName = imageName;
		this.landscapeImageName = landscapeImageName;
		this.gradient = gradient;
		this.overlay = overlay;
		return this;
	}

	public final void setLayoutMode(final int layoutMode) {
		this.layoutMode = layoutMode;
	}

	public final void setDisabled(final boolean disabled) {
		this.disabled = disabled;
	}

	public final int getStateId() {
		return this.stateId;
	}

	public final String getTitle() {
		return this.title;
	}

	public final List getComponents() {
		return this.components;
	}

	public final List getButtons() {
		return this.buttons;
	}

	public final Rgb getTitleColor() {
		return this.titleColor;
	}

	public final Rgb getHeaderColor() {
		return this.headerColor;
	}

	public final String getImageName() {
		return this.imageName;
	}

	public final String getLandscapeImageName() {
		return this.landscapeImageName;
	}

	public final Overlay getOverlay() {
		return this.overlay;
	}

	public final Gradient getGradient() {
		return this.gradient;
	}

	public final int getLayoutMode() {
		return this.layoutMode;
	}

	public final boolean isDisabled() {
		return this.disabled;
	}

	public final boolean isScannerView() {
		return this.scannerView;
	}

	public final int getScanCodeType() {
		return this.scanCodeType;
	}
}
