/*
 * Starts DigipassActivity under Robolectric and checks the screens it builds from screen models,
 * and how their controls reach the current flow state. After start has settled, a Recorder takes
 * the place of the state in AppContext, so each action sent by a click, a back press or a button
 * is captured in order and does not advance the flow. Each step is followed by Screen.settle, so
 * that queued main-looper work runs before the views are read.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;

import com.Refah_OTP_v2.R;
import com.cyvevex.dp4mobile.common.managers.AppContext;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ActivationStateBase;
import unnamed.ActivityListener;
import unnamed.ButtonModel;
import unnamed.EulaModel;
import unnamed.Label;
import unnamed.ProgressModel;
import unnamed.Rgb;
import unnamed.ScreenModel;
import unnamed.TestConfigurations;

@RunWith(RobolectricTestRunner.class)
public class StartAndScreenTest {
	/** A current state that records the actions it is given. */
	static final class Recorder extends ActivationStateBase {
		final List<Integer> actions = new CopyOnWriteArrayList<>();

		Recorder(ActivityListener listener) {
			super(listener);
		}

		@Override
		protected void proceed() {
		}

		@Override
		public void onAction(int action) {
			actions.add(action);
		}
	}

	private static DigipassActivity start() throws Exception {
		DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class, new Intent(Intent.ACTION_MAIN))
				.setup().get();
		Screen.settle(activity);
		return activity;
	}

	private static Recorder record(DigipassActivity activity) {
		Recorder recorder = new Recorder(activity);
		// Installed only after start has settled, so the start-up flow runs with its real state
		// and only the actions that follow are recorded.
		AppContext.getInstance().setState(recorder);
		return recorder;
	}

	@Test
	public void startBehindTheCheckShowsHomeAndRoutesClicksAndBack() throws Exception {
		TestConfigurations.install(TestConfigurations.sample());
		DigipassActivity activity = start();
		List<String> texts = Screen.texts(activity);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("OTP", activity.getString(android.R.string.cancel))));
		Recorder recorder = record(activity);
		Screen.find(activity, "OTP").performClick();
		activity.onBackPressed();
		Screen.settle(activity);
		// The OTP click sends 1000 and the back press sends 0, in that order.
		assertEquals(Arrays.asList(1000, 0), recorder.actions);
	}

	@Test
	public void eulaShowsTheAssetTextAndOkSends17() throws Exception {
		DigipassActivity activity = start();
		Recorder recorder = record(activity);
		// The Accept button carries action 17 and Decline carries 0. The single recorded 17 shows
		// that command_ok is bound to the Accept button.
		activity.launchView(new ScreenModel(5, "Licence").add(new EulaModel("eula.txt", null))
				.addButton(new ButtonModel(17, new Label("Accept"), false))
				.addButton(new ButtonModel(0, new Label("Decline"), false)));
		String text = Screen.settle(activity).toString();
		assertTrue(text, text.contains("Placeholder licence text.") && text.contains("Accept"));
		activity.findViewById(R.id.command_ok).performClick();
		Screen.settle(activity);
		assertEquals(Arrays.asList(17), recorder.actions);
	}

	@Test
	public void progressBarCountsDown() throws Exception {
		DigipassActivity activity = start();
		// Builds a 5-second countdown. Progress is read in thousandths, so the bar starts at no
		// more than 5000.
		activity.launchView(new ScreenModel(6, "Wait").add(new ProgressModel(5, new Rgb(10, 200, 5), new Label(""), 0)));
		Screen.settle(activity);
		ProgressBar bar = activity.findViewById(R.id.progress_bar);
		int before = bar.getProgress();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// After 2 simulated seconds the bar must have dropped by at least 1900. For example, 5000
		// must be 3100 or less, which leaves 100 for time spent while settling.
		assertTrue(before + " then " + bar.getProgress(), before <= 5000 && bar.getProgress() <= before - 1900);
	}
}
