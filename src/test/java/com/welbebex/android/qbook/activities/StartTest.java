/*
 * Robolectric tests of the launch path. Host.startBook starts the book screen from an intent, or
 * from null for a plain launcher start. The tests then check several things: the files unpacked
 * into the expansion save folder, the loaded book and its first page, and the welcome tutorial
 * with its stored preference. They also check that a second start leaves an installed book alone,
 * that a corrupted expansion file ends the splash screen with a toast, and that refresh extras
 * choose the opening page.
 */
package com.welbebex.android.qbook.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.kiwadigital.android.qbook.R;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.content.Book;
import com.welbebex.android.qbook.kingofmt.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Jobs 1 and 6: the launcher installs the bundled book and opens it, the first time with the
 * tutorial.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void newProcess() throws Exception {
		// Runs before every test, so the first-start checks below, such as the tutorial appearing,
		// see the state this call sets up rather than what an earlier test left behind.
		Host.newProcess();
	}

	@Test
	public void launcherInstallsBundledBookAndShowsFirstPage() throws Exception {
		MainActivity main = Host.startBook(null);

		String saveFolder = Helpers.getSaveFilePath(RuntimeEnvironment.getApplication());
		// After installing, the book sits in the folder named qbook_1 and no plain qbook folder is
		// left, with the font file beside it in the save folder.
		assertTrue(new File(saveFolder, "qbook_1").exists());
		assertFalse(new File(saveFolder, "qbook").exists());
		assertTrue(new File(saveFolder, "BookSans.ttf").exists());
		// The loaded book is read back from the application attribute "Book", which is where the
		// launch leaves it.
		Book book = (Book) ((QBookApplication) main.getApplication()).getAttribute("Book");
		assertEquals("The Little Red Kite", book.getTitle());
		assertEquals(1, main.getCurrentPageNumber());
		// The first audio view of page 1 is the view that holds the narrated sentence.
		assertEquals("The red kite flies.", ((TextView) Host.fragment(main, 1).getAudioViews().get(0)).getText().toString());
	}

	@Test
	public void tutorialShowsOnFirstStartOnlyAndClosingItIsStored() throws Exception {
		MainActivity main = Host.startBook(null);
		Dialog tutorial = ShadowDialog.getLatestDialog();
		assertTrue(tutorial.isShowing());
		tutorial.findViewById(R.id.btnClose).performClick();
		// Idling lets the close click's posted work run before the dialog and the preference are
		// checked.
		Host.idle(100);

		assertFalse(tutorial.isShowing());
		// The default of true means a missing key counts as "show the tutorial", so only an
		// explicit false stored on close can hide it.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("Welcome.ShowWelcomeScreen", true));
		// Reset so that the dialog from the first start cannot be returned as the latest dialog of
		// the second start.
		ShadowDialog.reset();
		Host.startBook(null);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void secondStartOpensTheInstalledBookWithoutUnpackingAgain() throws Exception {
		Host.startBook(null);
		File pdf = new File(Helpers.getSaveFilePath(RuntimeEnvironment.getApplication()), "qbook.pdf");
		// Overwriting the PDF with one byte marks it; if the second start unpacked the book again,
		// the file would be rewritten and its length would no longer be 1.
		Files.write(pdf.toPath(), new byte[] { 1 });

		Host.startBook(null);
		assertEquals(1, pdf.length());
	}

	@Test
	public void anExpansionFileThatFailsToUnpackIsNotOpened() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The expansion file name for the main file (true) of version code 1, as read from the
		// bundled assets.
		String name = Helpers.getExpansionAPKFileName(app, true, 1);
		byte[] obb = app.getAssets().open(name).readAllBytes();
		String entry = "partial_clip1.mp4"; // the last entry, unpacked after the book database
		// ISO-8859-1 maps each byte to exactly one char, so the index found in the string is the
		// byte offset in the file; the first match is the entry's ZIP local header, which comes
		// before the central directory.
		int at = new String(obb, StandardCharsets.ISO_8859_1).indexOf(entry);
		// In a ZIP local header the two bytes before the file name hold the extra-field length,
		// low byte first. Name end plus that low byte is therefore where the entry's compressed
		// data starts, which works as long as the extra field is under 256 bytes.
		obb[at + entry.length() + (obb[at - 2] & 0xff)] = 7; // its deflate data begins with a reserved block type
		File saveFolder = new File(Helpers.getSaveFilePath(app));
		// The save folder may not exist before the first start, so it is created before the
		// corrupted file is put there for the splash screen to find.
		saveFolder.mkdirs();
		Files.write(new File(saveFolder, name).toPath(), obb);

		Activity splash = Host.launch(null);
		// Waiting for either outcome lets a wrongly started book screen also end the wait, so the
		// next assertions fail instead of the wait timing out.
		Host.waitUntil(() -> splash.isFinishing() || shadowOf(app).peekNextStartedActivity() != null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(splash.isFinishing());
		assertEquals("Installing the book failed.", ShadowToast.getTextOfLatestToast());
		// A failed unpack must leave no installed book folder behind, or a later start could open
		// it.
		assertFalse(new File(saveFolder, "qbook_1").exists());
	}

	@Test
	public void refreshLaunchOpensTheGivenPage() throws Exception {
		Intent refresh = new Intent();
		// With IsRefresh set, RefreshPageNumber chooses the page the book opens on instead of page
		// 1.
		refresh.putExtra("IsRefresh", true);
		refresh.putExtra("RefreshPageNumber", 3);
		MainActivity main = Host.startBook(refresh);

		assertEquals(3, main.getCurrentPageNumber());
	}
}
