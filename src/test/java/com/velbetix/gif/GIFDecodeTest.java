/*
 * Tests GIFDecode on the served animated banner and on two test resources. It checks frame count,
 * size and pixel colours, frame delays, and the order in which nextFrame and next return frames.
 * It also checks interlaced row placement, each disposal method with transparency, and a stream
 * that is not a GIF.
 */
package com.velbetix.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GIFDecodeTest {
	/**
	 * Expected ARGB colours; T is 0, a pixel never drawn.
	 */
	private static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, Y = 0xFFFFFF00, T = 0;

	private static GIFDecode decode(InputStream in) throws IOException {
		GIFDecode decode = new GIFDecode();
		try (InputStream is = in) {
			// read must return 0 for a decoded stream, and the stream is closed either way.
			assertEquals(0, decode.read(is));
		}
		return decode;
	}

	/**
	 * Checks colours row by row from the top left, for as many pixels as are given.
	 */
	private static void assertPixels(Bitmap image, int width, int... colors) {
		for (int i = 0; i < colors.length; i++) {
			// Compared as hex strings so a failure shows readable colours.
			assertEquals("pixel " + i, Integer.toHexString(colors[i]),
					Integer.toHexString(image.getPixel(i % width, i / width)));
		}
	}

	@Test
	public void animatedAdGivesItsFramesInTurn() throws IOException {
		GIFDecode decode = decode(new FileInputStream("stubs/adserver/ads/banner.gif"));
		assertEquals(320, decode.getFrame(0).getWidth());
		assertEquals(0xFFD32F2F, decode.getFrame(0).getPixel(319, 49));
		assertEquals(0xFF1565C0, decode.getFrame(1).getPixel(0, 0));
		// The banner has two frames, so index 2 gives null.
		assertNull(decode.getFrame(2));

		// nextFrame starts from frame 1 and then wraps back to frame 0.
		GIFDecode.GifFrame second = decode.nextFrame();
		assertSame(decode.getFrame(1), second.image);
		assertEquals(500, second.delay);
		assertSame(decode.getFrame(0), decode.next());
		assertSame(decode.getFrame(1), decode.next());
	}

	@Test
	public void interlacedRowsLandInPlace() throws IOException {
		Bitmap image = decode(getClass().getResourceAsStream("/gif/interlaced.gif")).getFrame(0);
		// Ten rows of different colours, each of which must land at its own y although the rows
		// are stored out of order.
		int[] rows = {R, G, B, Y, 0xFF00FFFF, 0xFFFF00FF, 0xFF800000, 0xFF008000, 0xFF000080, 0xFF808080};
		for (int y = 0; y < rows.length; y++) {
			assertEquals("row " + y, Integer.toHexString(rows[y]), Integer.toHexString(image.getPixel(2, y)));
		}
	}

	/**
	 * Frame 0 fills the screen red (leave); frame 1 draws green with a transparent pixel (restore
	 * to background); frame 2 draws blue (restore to previous); frame 3 draws one yellow pixel.
	 */
	@Test
	public void framesHonourTransparencyAndEachDisposal() throws IOException {
		GIFDecode decode = decode(getClass().getResourceAsStream("/gif/disposal.gif"));
		assertPixels(decode.getFrame(0), 4, R, R, R, R, R, R, R, R);
		assertPixels(decode.getFrame(1), 4, R, G, R, R, R, G, G, R);
		// Frame 1's rectangle is cleared to transparent rather than the background colour, because
		// frame 1 used transparency; blue then covers the pixel that frame 1 left red.
		assertPixels(decode.getFrame(2), 4, R, T, B, R, R, T, T, R);
		// Frame 2's blue is undone by restoring the screen saved before it, and then frame 3 adds
		// yellow.
		assertPixels(decode.getFrame(3), 4, R, T, T, R, Y, T, T, R);
		// 100 ms is also what a zero delay becomes.
		int[] delays = {200, 300, 100, 100};
		for (int delay : delays) {
			assertEquals(delay, decode.nextFrame().delay);
		}
	}

	@Test
	public void streamThatIsNotAGifGivesNoFrame() {
		GIFDecode decode = new GIFDecode();
		// Any non-zero status means failure; no frame is kept, and nextFrame gives null.
		assertNotEquals(0, decode.read(new ByteArrayInputStream("<html>not an image</html>".getBytes())));
		assertNull(decode.getFrame(0));
		assertNull(decode.nextFrame());
	}
}
