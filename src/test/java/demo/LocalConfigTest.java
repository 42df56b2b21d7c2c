/*
 * Sends save_vip_info and get_vip_info through HandleMessageUtils and collects the answers in one
 * list, so each index matches one message in order. Setup grants both storage permissions and
 * starts MainActivity so HandleMessageUtils has its activity. The last test uses FileUtils
 * directly and checks the order file through MediaStore and the media scanner.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.ArrayList;
import java.util.List;

/** save_vip_info and get_vip_info through JsonDataManager, and the order file they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalConfigTest {
	private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
	private Application app;
	private final List<String> answers = new ArrayList<>();

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(READ, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupActivity(MainActivity.class);
	}

	@Test
	public void saveVipInfoKeepsNonEmptyValuesAndGetVipInfoAnswersThem() throws Exception {
		HandleMessageUtils.handleAsyncMessage("save_vip_info",
				"{\"vipInfo\":{\"data\":[1,2],\"defaultScence\":\"x\",\"musicOpen\":\"0\",\"mYXOpen\":\"1\"}}", answers::add);
		JSONObject saved = new JSONObject(answers.get(0));
		assertEquals("x", saved.getString("defaultScence"));
		assertEquals("0", saved.getString("musicOpen"));
		assertEquals("[1,2]", saved.getString("data"));

		// This save has an empty musicOpen and an empty data array. The read at index 2 still
		// shows musicOpen 0 from the first save, so an empty string is not stored, while the empty
		// array is kept as [].
		HandleMessageUtils.handleAsyncMessage("save_vip_info",
				"{\"vipInfo\":{\"data\":[],\"defaultScence\":\"y\",\"musicOpen\":\"\",\"mYXOpen\":\"1\"}}", answers::add);
		// Keys in the request, here k, are expected back beside the stored config.
		HandleMessageUtils.handleAsyncMessage("get_vip_info", "{\"k\":\"v\"}", answers::add);
		JSONObject got = new JSONObject(answers.get(2));
		assertEquals("v", got.getString("k"));
		assertEquals("y", got.getString("defaultScence"));
		assertEquals("0", got.getString("musicOpen"));
		assertEquals("1", got.getString("mYXOpen"));
		assertEquals("[]", got.getString("data"));

		// After two saves MediaStore should hold one row named lblminfo.txt, not two.
		try (Cursor files = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), null,
				MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {"lblminfo.txt"}, null)) {
			assertEquals(1, files.getCount());
		}
	}

	@Test
	public void getVipInfoWithNoFileOrABrokenOneAnswersDefaults() throws Exception {
		HandleMessageUtils.handleAsyncMessage("get_vip_info", "{}", answers::add);
		// A cut-off JSON text in the file should give the same defaults as no file at all.
		FileUtils.saveOrderInfo(app, "{\"vipnum\":");
		HandleMessageUtils.handleAsyncMessage("get_vip_info", "{}", answers::add);
		for (String answer : answers) {
			JSONObject got = new JSONObject(answer);
			assertEquals("frb_0421", got.getString("defaultScence"));
			assertEquals("1", got.getString("musicOpen"));
		}
	}

	@Test
	public void orderFileReadsBackWhatWasSavedOnlyWithReadPermission() {
		assertTrue(FileUtils.saveOrderInfo(app, "{\"a\":\"long value\"}"));
		assertTrue(FileUtils.saveOrderInfo(app, "{\"b\":1}"));
		// The second, shorter text must read back alone, so no tail of the longer first text may
		// remain.
		assertEquals("{\"b\":1}", FileUtils.readLatestOrderInfo(app));
		assertEquals(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
				shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());

		// Without read permission the read should give an empty string, and reScanFile should
		// return false without handing any path to the scanner.
		shadowOf(app).denyPermissions(READ);
		assertEquals("", FileUtils.readLatestOrderInfo(app));
		assertFalse(FileUtils.reScanFile(app));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

		shadowOf(app).grantPermissions(READ);
		FileUtils.reScanFile(app);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/storage/emulated/0/Documents/lblmwsx/lblminfo.txt"));
	}
}
