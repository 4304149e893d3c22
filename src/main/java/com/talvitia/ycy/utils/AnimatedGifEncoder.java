package com.talvitia.ycy.utils;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Writes Bitmaps as the frames of an animated GIF file (GIF89a, LZW). Each frame gets its own
 * palette of its up to 256 most frequent colours (counted in 15-bit RGB); the other colours take
 * the nearest of them. The frame size is the first frame's.
 */
public class AnimatedGifEncoder {

	private OutputStream out;
	private int width, height;
	private int delay; // in 1/100 s
	private int repeat = -1; // -1 = no loop extension, 0 = loop forever
	private int transparent;
	private boolean hasTransparent;
	private boolean firstFrame = true;
	private byte[] palette;

	public boolean start(String file) {
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			out.write("GIF89a".getBytes("US-ASCII"));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Sets the delay of the following frames in ms. */
	public void setDelay(int ms) {
		// Rounds to GIF's 1/100 s units: 125 ms becomes 13.
		delay = Math.round(ms / 10.0f);
	}

	/** Sets the colour to show as transparent (colours in the same 15-bit RGB cell are too). */
	public void setTransparent(int color) {
		transparent = color;
		hasTransparent = true;
	}

	public void setRepeat(int iter) {
		repeat = iter;
	}

	public boolean addFrame(Bitmap im) {
		try {
			if (firstFrame) {
				width = im.getWidth();
				height = im.getHeight();
			}
			// Later frames are read at the first frame's size; a larger one is cropped, a smaller
			// one makes getPixels throw.
			int[] px = new int[width * height];
			im.getPixels(px, 0, width, 0, 0, width, height);
			byte[] indexed = indexPixels(px);
			if (firstFrame) {
				// logical screen descriptor with the first frame's palette as global colour table
				writeShort(width);
				writeShort(height);
				// 0xF7: global table of 256 entries at 8-bit resolution, so palette is always 768
				// bytes.
				out.write(0xF7);
				out.write(0);
				out.write(0);
				out.write(palette);
				// The loop extension must precede the first image, so setRepeat only takes effect
				// before the first addFrame.
				if (repeat >= 0) {
					out.write(new byte[] { 0x21, (byte) 0xFF, 11 });
					out.write("NETSCAPE2.0".getBytes("US-ASCII"));
					out.write(new byte[] { 3, 1 });
					writeShort(repeat);
					out.write(0);
				}
			}
			// graphic control extension: a transparent frame is cleared before the next one
			out.write(new byte[] { 0x21, (byte) 0xF9, 4, (byte) (hasTransparent ? 9 : 0) });
			writeShort(delay);
			out.write(0);
			out.write(0);
			// image descriptor, with a local colour table after the first frame
			out.write(0x2C);
			writeShort(0);
			writeShort(0);
			writeShort(width);
			writeShort(height);
			out.write(firstFrame ? 0 : 0x87);
			if (!firstFrame) {
				out.write(palette);
			}
			writeLzw(indexed);
			firstFrame = false;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean finish() {
		try {
			out.write(0x3B);
			out.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Keeps the top 5 bits of each channel: 0xFF8040 maps to 31<<10 | 16<<5 | 8 = 32264.
	 */
	private static int cell(int c) {
		return (c >> 9 & 0x7C00) | (c >> 6 & 0x3E0) | (c >> 3 & 0x1F);
	}

	/** Builds the palette (index 0 is the transparent colour if set) and the frame's indices. */
	private byte[] indexPixels(int[] px) {
		int[] count = new int[32768], r = new int[32768], g = new int[32768], b = new int[32768];
		for (int c : px) {
			int k = cell(c);
			count[k]++;
			r[k] += c >> 16 & 0xFF;
			g[k] += c >> 8 & 0xFF;
			b[k] += c & 0xFF;
		}
		int tcell = hasTransparent ? cell(transparent) : -1;
		long[] order = new long[32768];
		int n = 0;
		for (int k = 0; k < 32768; k++) {
			if (count[k] > 0) {
				r[k] /= count[k];
				g[k] /= count[k];
				b[k] /= count[k];
				if (k != tcell) {
					// Count sits above the cell, so sorting ranks by frequency; the transparent
					// cell is not ranked.
					order[n++] = (long) count[k] << 15 | k;
				}
			}
		}
		Arrays.sort(order, 0, n);
		int first = hasTransparent ? 1 : 0;
		int size = Math.min(n, 256 - first);
		int[] map = new int[32768];
		Arrays.fill(map, -1);
		palette = new byte[768];
		for (int i = 0; i < size; i++) {
			int k = (int) (order[n - 1 - i] & 0x7FFF);
			map[k] = first + i;
			palette[3 * (first + i)] = (byte) r[k];
			palette[3 * (first + i) + 1] = (byte) g[k];
			palette[3 * (first + i) + 2] = (byte) b[k];
		}
		if (hasTransparent) {
			map[tcell] = 0;
		}
		byte[] indexed = new byte[px.length];
		for (int i = 0; i < px.length; i++) {
			int k = cell(px[i]);
			// Cells without a slot take the nearest entry by squared RGB distance, cached in map.
			if (map[k] < 0) {
				int best = Integer.MAX_VALUE;
				for (int j = first; j < first + size; j++) {
					int dr = r[k] - (palette[3 * j] & 0xFF), dg = g[k] - (palette[3 * j + 1] & 0xFF), db = b[k] - (palette[3 * j + 2] & 0xFF);
					int d = dr * dr + dg * dg + db * db;
					if (d < best) {
						best = d;
						map[k] = j;
					}
				}
			}
			indexed[i] = (byte) map[k];
		}
		return indexed;
	}

	private int bits, bitCount;
	private ByteArrayOutputStream data;

	private void writeCode(int code, int size) {
		bits |= code << bitCount;
		for (bitCount += size; bitCount >= 8; bitCount -= 8) {
			data.write(bits);
			bits >>>= 8;
		}
	}

	/** LZW-compresses 8-bit indices into the image data sub-blocks. */
	private void writeLzw(byte[] indexed) throws IOException {
		final int clear = 256, end = 257;
		HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
		data = new ByteArrayOutputStream();
		bits = 0;
		bitCount = 0;
		int next = end + 1, size = 9;
		writeCode(clear, size);
		int prefix = indexed[0] & 0xFF;
		for (int i = 1; i < indexed.length; i++) {
			// Codes reach at most 4095, so prefix<<8 plus a byte fits an int and is unique per
			// pair.
			int key = prefix << 8 | (indexed[i] & 0xFF);
			Integer code = table.get(key);
			if (code != null) {
				prefix = code;
				continue;
			}
			// the decoder widens its codes one entry later than the encoder adds them
			if (next > 1 << size) {
				size++;
			}
			writeCode(prefix, size);
			// At 4096 entries the table is full: a clear code restarts at 9 bits.
			if (next < 4096) {
				table.put(key, next++);
			} else {
				writeCode(clear, size);
				table.clear();
				next = end + 1;
				size = 9;
			}
			prefix = indexed[i] & 0xFF;
		}
		if (next > 1 << size) {
			size++;
		}
		writeCode(prefix, size);
		// The decoder adds one more entry after the last code, so the end code may need one more
		// bit.
		if (next < 4096 && next + 1 > 1 << size) {
			size++;
		}
		writeCode(end, size);
		if (bitCount > 0) {
			data.write(bits);
		}
		out.write(8);
		byte[] d = data.toByteArray();
		// Data goes in length-prefixed sub-blocks of at most 255 bytes: 600 bytes become 255, 255,
		// 90.
		for (int i = 0; i < d.length; i += 255) {
			out.write(Math.min(255, d.length - i));
			out.write(d, i, Math.min(255, d.length - i));
		}
		out.write(0);
	}

	private void writeShort(int v) throws IOException {
		out.write(v & 0xFF);
		out.write(v >> 8 & 0xFF);
	}
}
