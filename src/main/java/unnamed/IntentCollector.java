package unnamed;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Intents that its IntentHandler receives on the handler's looper.
 */
final class IntentCollector {
	final List<Intent> intents = new ArrayList<>();
}
