package unnamed;

import android.content.Context;
import android.widget.Button;

/**
 * A button that carries the action code its click sends (AppSecurityManager.onClick).
 */
public class ActionView extends Button {
	private final int actionId;

	public ActionView(final Context context, final int actionId) {
		super(context);
		this.actionId = actionId;
	}

	public final int getActionId() {
		return this.actionId;
	}
}
