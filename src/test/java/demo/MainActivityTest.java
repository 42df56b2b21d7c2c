/*
 * Launches MainActivity through Robolectric and checks the permission request, the fixed
 * synchronous answer and BtnExit twice. With the activity registered in HandleMessageUtils,
 * BtnExit finishes it and answers exit_success; after that field is cleared, it answers
 * exit_failed.
 */
package demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The start: MainActivity as Android launches it, then BtnExit as the engine sends it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsAsksForStorageAndExitsOnBtnExit() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("cn.pelvoza.lmlbwsx", activity.getPackageName());
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals("sync result", HandleMessageUtils.handleSyncMessage("any", "{}"));

		List<String> answers = new ArrayList<>();
		HandleMessageUtils.handleAsyncMessage("BtnExit", "{}", answers::add);
		assertTrue(activity.isFinishing());

		// Clearing the static field leaves the second BtnExit no activity to finish.
		HandleMessageUtils.mMainActivity = null;
		HandleMessageUtils.handleAsyncMessage("BtnExit", "{}", answers::add);
		assertEquals(List.of("exit_success", "exit_failed"), answers);
	}
}
