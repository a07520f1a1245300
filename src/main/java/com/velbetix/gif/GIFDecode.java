/*
 * Reads a whole GIF stream up front and keeps every frame as a full-size ARGB bitmap. read walks
 * the block sequence, handling the header, graphic control extensions and images. Each image is
 * LZW-decoded, the previous image's disposal is applied to the shared screen buffer, the new
 * pixels are drawn over it, and a copy of the screen becomes the frame. Control values from an
 * extension apply to the next image only and are cleared after it. After read, getFrame, nextFrame
 * and next hand out the stored frames, with nextFrame cycling through them.
 */
package com.velbetix.gif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF87a/89a stream into its frames, each composed on the full logical screen.
 */
public class GIFDecode {

	private static final int STATUS_OK = 0;
	private static final int STATUS_FORMAT_ERROR = 1;
	/**
	 * The largest code table that 12-bit GIF LZW codes allow.
	 */
	private static final int MAX_CODES = 4096;

	/** One frame: the composed image and how long it shows, in milliseconds. */
	public static class GifFrame {
		public Bitmap image;
		public int delay;

		GifFrame(Bitmap image, int delay) {
			this.image = image;
			this.delay = delay;
		}
	}

	private InputStream in;
	/**
	 * Holds one data sub-block; a sub-block's size byte is at most 255.
	 */
	private final byte[] block = new byte[255];
	private int width;
	private int height;
	private int[] globalTable;
	private int bgColor;
	/**
	 * The logical screen, one ARGB int per pixel, row by row; images draw into it and each frame
	 * is a clone of it.
	 */
	private int[] screen;
	/**
	 * A copy of screen taken before an image with disposal 3 draws, put back before the next
	 * image.
	 */
	private int[] saved;
	private final List<GifFrame> frames = new ArrayList<GifFrame>();
	/**
	 * Starts at 0, so the first nextFrame call returns frame 1, not frame 0; with a single frame
	 * it returns frame 0 each time.
	 */
	private int frameIndex = 0;

	// graphic control extension, for the next image only
	private int delay;
	private int transIndex;
	private boolean transparency;
	private int dispose;

	// the previous image, whose disposal runs before the next one is drawn
	private int lastDispose;
	private boolean lastTransparency;
	private int lastX, lastY, lastW, lastH;

	/**
	 * Reads the whole stream; returns 0 when it decoded, 1 for a stream that is not a GIF or ends
	 * early.
	 */
	public int read(InputStream is) {
		// Frames and the cycle position from an earlier read are dropped; readHeader resets the
		// screen and disposal state.
		frames.clear();
		frameIndex = 0;
		in = new BufferedInputStream(is);
		try {
			readHeader();
			while (true) {
				int code = read();
				// 0x2C starts an image, 0x21 an extension and 0x3B ends the stream; any other byte
				// ends the read as a format error, keeping the frames already decoded.
				if (code == 0x2C) {
					readImage();
				} else if (code == 0x21) {
					readExtension();
				} else if (code == 0x3B) {
					return STATUS_OK;
				} else {
					return STATUS_FORMAT_ERROR;
				}
			}
		} catch (IOException e) {
			return STATUS_FORMAT_ERROR;
		}
	}

	public Bitmap getFrame(int n) {
		if (n < 0 || n >= frames.size())
			return null;
		return frames.get(n).image;
	}

	/** Moves to the next frame, back to the first after the last, and returns it. */
	public GifFrame nextFrame() {
		if (frames.isEmpty())
			return null;
		// With 2 frames, successive calls return 1, then 0, then 1.
		frameIndex = (frameIndex + 1) % frames.size();
		return frames.get(frameIndex);
	}

	public Bitmap next() {
		GifFrame frame = nextFrame();
		return frame == null ? null : frame.image;
	}

	private void readHeader() throws IOException {
		byte[] id = new byte[6];
		for (int i = 0; i < id.length; i++)
			id[i] = (byte) read();
		// The six signature bytes must be exactly GIF87a or GIF89a.
		String version = new String(id, "US-ASCII");
		if (!version.equals("GIF87a") && !version.equals("GIF89a"))
			throw new IOException("not a GIF");
		width = readShort();
		height = readShort();
		int packed = read();
		int bgIndex = read();
		read(); // pixel aspect ratio
		globalTable = null;
		bgColor = 0;
		if ((packed & 0x80) != 0) {
			// The table holds 2 << n entries: n = 0 gives 2, n = 7 gives 256.
			globalTable = readColorTable(2 << (packed & 7));
			// A background index past the table leaves bgColor at 0, which is fully transparent.
			if (bgIndex < globalTable.length)
				bgColor = globalTable[bgIndex];
		}
		// Starts all zero, which is transparent, not the background colour.
		screen = new int[width * height];
		saved = null;
		lastDispose = 0;
		resetControl();
	}

	private void readExtension() throws IOException {
		int label = read();
		// Only a graphic control extension (0xF9) is read; any other extension's sub-blocks are
		// skipped unread.
		if (label == 0xF9) {
			int size = readBlock();
			if (size < 4)
				throw new IOException("short graphic control extension");
			int packed = block[0] & 0xff;
			dispose = (packed >> 2) & 7;
			transparency = (packed & 1) != 0;
			// The delay is little-endian in hundredths of a second: bytes 50, 0 give 500 ms.
			delay = ((block[1] & 0xff) | ((block[2] & 0xff) << 8)) * 10;
			transIndex = block[3] & 0xff;
		}
		skipBlocks();
	}

	private void readImage() throws IOException {
		int ix = readShort();
		int iy = readShort();
		int iw = readShort();
		int ih = readShort();
		int packed = read();
		boolean interlace = (packed & 0x40) != 0;
		int[] table = globalTable;
		if ((packed & 0x80) != 0)
			table = readColorTable(2 << (packed & 7));
		if (table == null)
			throw new IOException("no colour table");

		// The pixel data is read before any disposal runs, so an error thrown here leaves screen
		// unchanged.
		byte[] pixels = decodeImageData(iw * ih);

		// the previous image's disposal
		if (lastDispose == 2) {
			// Disposal 2 clears the previous image's rectangle, to transparent if that image used
			// transparency and otherwise to the background colour.
			fill(lastX, lastY, lastW, lastH, lastTransparency ? 0 : bgColor);
		} else if (lastDispose == 3 && saved != null) {
			// Disposal 3 restores the whole screen to how it was before that image drew.
			System.arraycopy(saved, 0, screen, 0, screen.length);
		}
		// The copy is taken before drawing, because disposal 3 returns the screen to its state
		// before this image.
		if (dispose == 3)
			saved = screen.clone();

		// Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every 4th
		// from 2, every 2nd from 1. For ih = 10 the target rows are 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
		// The inner while skips passes that have no row in a short image.
		int pass = 1, step = 8, line = 0;
		for (int row = 0; row < ih; row++) {
			int target = row;
			if (interlace) {
				while (line >= ih) {
					pass++;
					line = pass == 2 ? 4 : pass == 3 ? 2 : 1;
					step = pass == 2 ? 8 : pass == 3 ? 4 : 2;
				}
				target = line;
				line += step;
			}
			int y = iy + target;
			// Rows and columns past the logical screen are dropped, not written.
			if (y >= height)
				continue;
			for (int col = 0; col < iw && ix + col < width; col++) {
				int index = pixels[row * iw + col] & 0xff;
				// A transparent pixel leaves what is beneath it, so earlier frames show through.
				if (transparency && index == transIndex)
					continue;
				// An index past the table gives transparent 0.
				screen[y * width + ix + col] = index < table.length ? table[index] : 0;
			}
		}

		// A zero or missing delay is shown for 100 ms.
		int shown = delay == 0 ? 100 : delay;
		// The bitmap gets its own copy of screen, so later drawing does not change earlier frames.
		frames.add(new GifFrame(Bitmap.createBitmap(screen.clone(), width, height, Bitmap.Config.ARGB_8888), shown));

		lastDispose = dispose;
		lastTransparency = transparency;
		lastX = ix;
		lastY = iy;
		lastW = iw;
		lastH = ih;
		// Control values are cleared so they do not carry over to the next image.
		resetControl();
	}

	/** LZW-decodes the image data sub-blocks into colour indexes. */
	private byte[] decodeImageData(int count) throws IOException {
		// The minimum code size sets the clear code to 1 << size, the end code one above it, and
		// the first free code two above: size 2 gives clear 4, end 5 and first free 6.
		int minCodeSize = read();
		if (minCodeSize < 1 || minCodeSize > 11)
			throw new IOException("bad LZW code size");
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		// Codes below clear stand for themselves as single colour indexes.
		for (int i = 0; i < clear; i++)
			suffix[i] = (byte) i;

		byte[] pixels = new byte[count];
		int blockSize = 0, blockPos = 0;
		int codeSize = minCodeSize + 1, available = clear + 2, old = -1;
		int bits = 0, datum = 0, done = 0;
		byte first = 0;
		boolean blocksEnded = false;

		while (done < count) {
			// Bits are gathered lowest first from the sub-blocks until one whole code fits; a
			// zero-size sub-block ends the data.
			while (bits < codeSize && !blocksEnded) {
				if (blockPos == blockSize) {
					blockSize = readBlock();
					blockPos = 0;
					if (blockSize == 0) {
						blocksEnded = true;
						break;
					}
				}
				datum |= (block[blockPos++] & 0xff) << bits;
				bits += 8;
			}
			// If the data runs out before count pixels, the remaining pixels stay at index 0.
			if (bits < codeSize)
				break;
			int code = datum & ((1 << codeSize) - 1);
			datum >>= codeSize;
			bits -= codeSize;

			// A clear code restarts the table at its first size, and the next code is then taken
			// as a literal.
			if (code == clear) {
				codeSize = minCodeSize + 1;
				available = clear + 2;
				old = -1;
				continue;
			}
			if (code == end)
				break;
			// The first code after a start or a clear is output directly, with no table entry
			// added.
			if (old == -1) {
				first = suffix[code];
				pixels[done++] = first;
				old = code;
				continue;
			}
			// A code can at most equal the next free slot; anything higher is rejected.
			if (code > available)
				throw new IOException("bad LZW code");
			int incoming = code;
			int top = 0;
			// The code is not in the table yet: its string is the previous string plus that
			// string's own first index, pushed first so it comes out last.
			if (code == available) {
				stack[top++] = first;
				code = old;
			}
			// Walks the prefix chain back to a root code, pushing suffixes so they pop out in
			// order.
			while (code > clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code];
			stack[top++] = first;
			// The new entry is the previous string plus this string's first index; once all 4096
			// slots are used, no entries are added and the code size stays at 12.
			if (available < MAX_CODES) {
				prefix[available] = (short) old;
				suffix[available] = first;
				available++;
				// The width grows when the next free code needs one more bit: at 3 bits, reaching
				// slot 8 moves to 4 bits.
				if (available == (1 << codeSize) && codeSize < 12)
					codeSize++;
			}
			old = incoming;
			// Output stops at count even if the string is longer, dropping its tail.
			while (top > 0 && done < count)
				pixels[done++] = stack[--top];
		}
		// If decoding stopped before the terminator, the remaining sub-blocks are skipped so the
		// stream sits at the next block.
		if (!blocksEnded)
			skipBlocks();
		return pixels;
	}

	private void fill(int x, int y, int w, int h, int color) {
		// Clipped to the screen on the right and bottom.
		for (int row = y; row < y + h && row < height; row++)
			for (int col = x; col < x + w && col < width; col++)
				screen[row * width + col] = color;
	}

	private void resetControl() {
		delay = 0;
		transIndex = 0;
		transparency = false;
		dispose = 0;
	}

	private int[] readColorTable(int size) throws IOException {
		int[] table = new int[size];
		for (int i = 0; i < size; i++) {
			int r = read(), g = read(), b = read();
			// Opaque ARGB: alpha 0xFF with red, green and blue taken from three bytes.
			table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		return table;
	}

	/** Reads one data sub-block into block; returns its size, 0 for the terminator. */
	private int readBlock() throws IOException {
		int size = read();
		for (int i = 0; i < size; i++)
			block[i] = (byte) read();
		return size;
	}

	private void skipBlocks() throws IOException {
		while (readBlock() > 0) {
		}
	}

	private int readShort() throws IOException {
		// Little-endian, low byte first: 0x40 then 0x01 gives 320.
		return read() | (read() << 8);
	}

	private int read() throws IOException {
		int b = in.read();
		// The end of the stream becomes EOFException, so any short read fails through read's
		// IOException catch.
		if (b < 0)
			throw new EOFException();
		return b;
	}
}
