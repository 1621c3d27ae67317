/*
 * Checks that the launcher intent opens the main activity with the help panel showing, that a tap
 * hides it, and that a second launch no longer shows it, so this state outlasts the first
 * activity.
 */
package zendelor.plus;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void firstLaunchShowsTheHelpPanelOnce() {
		launch(false);
		assertEquals(SuperZendelorActivity.class.getName(),
				activity.getIntent().getComponent().getClassName());
		assertEquals(View.VISIBLE, view(R.id.framePrincipale).getVisibility());
		View help = view(R.id.helpPanel);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());

		launch(false);
		assertEquals(View.GONE, view(R.id.helpPanel).getVisibility());
	}
}
