/*
 * Runs as a single Robolectric test that drives the app through Host.startBook. It then prints the
 * book's title, page count, current page and the text of page 1's first audio view. Finally it
 * lays out the window's decor view at its present size, draws it into a bitmap and saves that as a
 * PNG file.
 */
package com.welbebex.android.qbook;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.welbebex.android.qbook.activities.Host;
import com.welbebex.android.qbook.content.Book;
import com.welbebex.android.qbook.kingofmt.MainActivity;
import com.welbebex.android.qbook.views.AudioTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app on Robolectric as Android would, lets it
 * install the bundled book, then prints what the screen shows and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity main = Host.startBook(null);
		Book book = main.getBook();
		// Host.fragment takes a one-based page number, so 1 is the first page.
		AudioTextView text = Host.fragment(main, 1).getAudioViews().get(0);
		System.out.println("Book: " + book.getTitle());
		System.out.println("Pages: " + book.getPages().size());
		System.out.println("Current page: " + main.getCurrentPageNumber());
		System.out.println("Page 1 text: " + ((TextView) text).getText());

		View screen = main.getWindow().getDecorView();
		int width = screen.getWidth(), height = screen.getHeight();
		// The decor view is measured and laid out with exact specs of its present size before
		// drawing, so every child has bounds when draw runs.
		screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, width, height);
		Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(shot));
		// The path comes from the screenshot system property and falls back to
		// target/screenshot.png, relative to the working directory. Quality 100 has no effect for
		// PNG, which is lossless.
		File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
		// try-with-resources closes the file even when compress throws.
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
