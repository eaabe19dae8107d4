/*
 * Checks applying to an offer and managing the CV in three cases: logged in with a CV, logged in
 * without one, and logged out; it also checks the CV screen that drawer row 8 opens. Each test
 * writes a small file under the activity's files folder and hands it back as the chooser's result
 * in MissingCVActivity, as a file: or content: uri. The server's transfers, applications and
 * uploaded files are then read to check what was sent. Setup clears FileProvider's cache and
 * registers pdf and doc with the shadow MimeTypeMap, so CV types can be worked out from file
 * names.
 */
package com.cynerel.cadreo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerel.cadreo.ui.home.HomeFragment;
import com.cynerel.cadreo.ui.home.MainActivity;
import com.cynerel.cadreo.ui.opportunity.ApplyActivity;
import com.cynerel.cadreo.ui.opportunity.MissingCVActivity;
import com.cynerel.cadreo.ui.opportunity.MissingEmailActivity;
import com.cynerel.cadreo.ui.user.CVFragment;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ApplyTest extends AppTest {

	@Before
	public void deviceKnowsPdfAndWord() throws Exception {
		// FileProvider keeps the files folder of the first test that used it; each test has its own
		java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
		// Registers the two extensions the tests use, so a .pdf or .doc name resolves to its type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("doc", "application/msword");
	}

	/** Opens the first offer of the list from Home. */
	private static void openOffer(MainActivity main) throws Exception {
		ListView list = (ListView) view(main, R.id.list);
		// Row 0 is the first offer Home shows.
		list.performItemClick(row(list, 0), 0, 0);
		settle();
	}

	/** A file on the device, by a file: uri, or by a content: uri that a provider serves. */
	private static Uri document(Activity activity, String name, boolean content) throws Exception {
		// Content uris come from the file provider for files under cv; file uris point at files
		// under documents.
		File dir = new File(activity.getFilesDir(), content ? "cv" : "documents");
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// The file holds "CV " plus its name, so later checks can match uploaded or opened bytes
		// to this file.
		out.write(("CV " + name).getBytes("UTF-8"));
		out.close();
		return content ? FileProvider.getUriForFile(activity, "com.cynerel.cadreo.fileprovider", file) : Uri.fromFile(file);
	}

	/** Picks a document in MissingCVActivity's chooser and waits for its upload. */
	private static MissingCVActivity upload(MissingCVActivity missing, Uri document) throws Exception {
		click(missing.findViewById(R.id.upload));
		Intent chooser = shadowOf(missing).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Hands the picked uri back as the chooser's result; only a successful upload closes the
		// screen, which the next assert requires.
		shadowOf(missing).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
		settle();
		assertTrue(missing.isFinishing());
		return missing;
	}

	private static void confirm() {
		click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
	}

	@Test
	public void loggedInWithACvApplyOpensTheCvAndSendsTheApplication() throws Exception {
		String mail = newUser("secret1");
		MainActivity main = start();
		logIn(main, mail, "secret1");
		// Row 8 opens the CV screen; with no CV stored it starts MissingCVActivity instead.
		main.selectItem(8);
		returnResult(upload(next(main, MissingCVActivity.class), document(main, "mon cv.pdf", false)), main);
		assertTrue(top(main) instanceof CVFragment);
		main.resetToHome();
		openOffer(main);
		click(view(main, R.id.button_apply));
		ApplyActivity apply = next(main, ApplyActivity.class);
		// With a CV stored, tapping apply opens ApplyActivity showing the CV's file name.
		assertEquals("mon cv.pdf", ((TextView) apply.findViewById(R.id.cv_name)).getText().toString());
		click(apply.findViewById(R.id.cv_name));
		Intent open = shadowOf(apply).getNextStartedActivity();
		// The CV opens through a content uri with the type taken from its name, though it was
		// picked as a file uri.
		assertEquals("content", open.getData().getScheme());
		assertEquals("application/pdf", open.getType());
		type(apply, R.id.message_text, "Je suis intéressée.");
		click(apply.findViewById(R.id.confirmation));
		settle();
		assertEquals(apply.getString(R.string.apply_alert_ok), ShadowToast.getTextOfLatestToast());
		JsonObject sent = server.applications.get(server.applications.size() - 1);
		assertEquals("Je suis intéressée.", sent.get("text").getAsString());
		// The application carries the message text and o as 1000.
		assertEquals(1000, sent.get("o").getAsInt());
	}

	@Test
	public void loggedInWithoutACvApplySendsTheOfferThenUploadsThenApplies() throws Exception {
		String mail = newUser("secret1");
		MainActivity main = start();
		logIn(main, mail, "secret1");
		main.resetToHome();
		openOffer(main);
		// Without a CV, the tap first sends the offer to the user's mail, then a dialog asks for
		// an upload.
		click(view(main, R.id.button_apply));
		settle();
		JsonObject transfer = server.transfers.get(server.transfers.size() - 1);
		assertEquals(mail, transfer.get("mail").getAsString());
		confirm();
		MissingCVActivity missing = next(main, MissingCVActivity.class);
		returnResult(upload(missing, document(main, "cv.doc", true)), main);
		assertEquals("application/msword", prefs().getString("user_cv_type", null));
		// The server holds the file's exact bytes under the stored CV id; ApplyActivity then
		// starts.
		assertEquals("CV cv.doc", new String(server.uploaded(prefs().getString("user_cv_id", null)), "UTF-8"));
		next(main, ApplyActivity.class);
	}

	@Test
	public void loggedOutApplyChecksTheAddressSendsTheOfferAndOffersTheUpload() throws Exception {
		MainActivity main = start();
		openOffer(main);
		click(view(main, R.id.button_apply));
		MissingEmailActivity missing = next(main, MissingEmailActivity.class);
		// Empty and incomplete addresses are refused with a toast before any request.
		for (String address : new String[] { "", "paul@" }) {
			type(missing, R.id.email, address);
			click(missing.findViewById(R.id.confirmation));
			assertEquals(missing.getString(R.string.missing_email_error), ShadowToast.getTextOfLatestToast());
		}
		type(missing, R.id.email, "paul@example.org");
		click(missing.findViewById(R.id.confirmation));
		settle();
		assertEquals("paul@example.org", server.transfers.get(server.transfers.size() - 1).get("mail").getAsString());
		confirm();
		// Here MissingCVActivity is started from MissingEmailActivity, not from main.
		upload(next(missing, MissingCVActivity.class), document(missing, "cv.pdf", false));
		assertEquals("cv.pdf", prefs().getString("user_cv_name", null));
	}

	@Test
	public void cvScreenOpensTheFileAndDeletesIt() throws Exception {
		MainActivity main = start();
		main.selectItem(8);
		MissingCVActivity missing = next(main, MissingCVActivity.class);
		// A dropped upload shows the error toast and keeps the screen open for a second try.
		server.dropped.add("upload");
		click(missing.findViewById(R.id.upload));
		Intent chooser = shadowOf(missing).getNextStartedActivityForResult().intent;
		shadowOf(missing).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document(main, "cv.pdf", false)));
		settle();
		assertEquals(missing.getString(R.string.missing_cv_error), ShadowToast.getTextOfLatestToast());
		assertTrue(!missing.isFinishing());
		server.dropped.clear();
		returnResult(upload(missing, document(main, "cv.pdf", false)), main);
		CVFragment cv = (CVFragment) top(main);
		assertEquals("cv.pdf", ((TextView) view(main, R.id.cv_name)).getText().toString());
		click(view(main, R.id.cv_view));
		Intent open = shadowOf(main).getNextStartedActivity();
		// Reads the opened uri back through the content resolver to check that it serves the
		// uploaded file's bytes.
		assertEquals("CV cv.pdf", new String(readAll(main.getContentResolver().openInputStream(open.getData())), "UTF-8"));
		click(cv.getView().findViewById(R.id.cv_delete));
		confirm();
		settle();
		// Deleting clears the stored CV id and returns to Home; row 8 then asks for a CV again.
		assertNull(prefs().getString("user_cv_id", null));
		assertTrue(top(main) instanceof HomeFragment);
		main.selectItem(8);
		next(main, MissingCVActivity.class);
	}

	@Test
	public void cvTypeComesFromTheFileName() throws Exception {
		// Each row is a file name and the type that must be stored; a name without an extension
		// stores no type.
		String[][] cases = { { "mon cv.pdf", "application/pdf" }, { "cv.doc", "application/msword" }, { "cv", null } };
		for (String[] c : cases) {
			// Clears preferences so each pass starts with no CV.
			prefs().edit().clear().commit();
			MainActivity main = start();
			main.selectItem(8);
			upload(next(main, MissingCVActivity.class), document(main, c[0], false));
			assertEquals(c[1], prefs().getString("user_cv_type", null));
		}
	}

	private static byte[] readAll(java.io.InputStream input) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = input.read(buffer)) > 0) bytes.write(buffer, 0, length);
		input.close();
		return bytes.toByteArray();
	}
}
