/*
 * Tests of book opening, page scaling, filter options and asset scaling. Each test takes the
 * installed book's path from a book started through Host.startBook.
 */
package com.welbebex.android.qbook.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.welbebex.android.qbook.activities.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * The rules the reading jobs rest on: how a book is opened and scaled, and a filter's options.
 */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

	@Test
	public void openBookFitsTheWholePageAndLoadsPagesInOrder() throws Exception {
		String path = Host.startBook(null).getBook().getBookPath();

		Book wide = Book.openBook(path, 2048, 768);
		// The pages report 512 by 384 at factor 0.5, which puts the unscaled page at 1024 by 768.
		// For 2048 by 768 the height limits (768/768 = 1), and for 512 by 1536 the width limits
		// (512/1024 = 0.5), so the smaller ratio is used and the whole page fits.
		assertEquals(1.0, wide.getScaleFactor(), 1e-9);
		Book tall = Book.openBook(path, 512, 1536);
		assertEquals(0.5, tall.getScaleFactor(), 1e-9);
		assertEquals(3, tall.getPages().size());
		// Pages come back in book order, numbered from 1, each reporting its size already
		// multiplied by the scale factor.
		for (int i = 0; i < 3; i++) {
			Page page = tall.getPages().get(i);
			assertEquals(i + 1, page.getPageNr());
			assertEquals(512, page.getWidth(), 1e-9);
			assertEquals(384, page.getHeight(), 1e-9);
		}
	}

	@Test
	public void filterOptionsReadTheFilterAndDefaultOtherwise() throws Exception {
		String path = Host.startBook(null).getBook().getBookPath();

		assertTrue(FilterOptions.getFilterOptions("asl", path).getIsSignLanguageMode());
		// "xx" is not a filter of this book, so every option takes its default: sign language and
		// page video off, and autoplay, word and letter touch and swipe-to-read on.
		FilterOptions unknown = FilterOptions.getFilterOptions("xx", path);
		assertFalse(unknown.getIsSignLanguageMode());
		assertFalse(unknown.getHasPageVideo());
		assertTrue(unknown.getHasAutoPlay());
		assertTrue(unknown.getIsWordTouchable());
		assertTrue(unknown.getIsLetterTouchable());
		assertTrue(unknown.getHasSwipeToRead());
	}

	/** A scale factor and an extra scale that add up to one keep the image at its stored size. */
	@Test
	public void anImageScaledByOneInAllStaysUsable() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real 8 by 8 PNG is encoded, so the asset decodes actual image bytes.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Asset kite = new Asset(1, "kite", null, "image/png", 0.75, 8, 8, 0, 1, "kite.png", png.toByteArray(), null);
		kite.setExtraScale(0.25);
		// The bitmap must still be usable after setExtraScale brings the total scale to exactly
		// one.
		assertFalse(kite.getBitmap().isRecycled());
	}
}
