import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Layer
{
	int imageCount;
	private byte[] offsetX;
	private byte[] offsetY;
	private byte[] widths;
	private byte[] heights;
	private byte[] partCounts;
	private short[] frameStarts;
	private byte[] partData;
	private byte[] seqCounts;
	private short[] seqStarts;
	private byte[] entryData;
	int[][] palettes;
	int paletteCount;
	int currentPalette;
	private boolean hasAlpha;
	private int flags;
	private short encoding;
	private int indexMask;
	private int indexShift;
	byte[] packedPixels;
	private short[] pixelOffsets;
	Image[][] rgbImages;
	private byte[] colorMode;
	private int[] fillColors;
	static int[] pixelBuffer;
	private int[] glyphBounds = new int[4];
	private static int[] frameInfo = null;
	private Image[][] flippedHImages;
	private Image[][] flippedVImages;
	private Image[][] flippedHVImages;
	private static boolean isBold = false;
	static int textWidth;
	private static int textHeight;
	private static int charCount;
	private static int[] charX = new int[80];
	private static int[] charY = new int[80];
	private static byte[] charGlyphs = new byte[80];
	short[] charMap;
	short[] metrics;
	static int lineStart = -1;
	static int lineEnd = -1;

	final void load(byte[] data, int pos, int firstImage, int lastImage)
	{
		System.gc();
		// the header fields are read from fixed offsets, pos only advances past them
		pos++;
		pos++;
		pos++;
		// Flags are the little-endian int in bytes 2..5, and the image count is the 16-bit value
		// in bytes 6..7. Bytes 02 00 00 01 give flags 0x01000002: per-image offsets present,
		// palette and pixel data present.
		int low = data[2] & 0xFF;
		pos++;
		int word = low + ((data[3] & 0xFF) << 8);
		pos++;
		int dword = word + ((data[4] & 0xFF) << 16);
		pos++;
		this.flags = dword + ((data[5] & 0xFF) << 24);
		pos++;

		int countLow = data[6] & 0xFF;
		pos++;
		this.imageCount = countLow + ((data[7] & 0xFF) << 8);

		if (lastImage == -1) {
			lastImage = this.imageCount - 1;
		}
		if (this.imageCount > 0) {
			if ((this.flags & 0x2) != 0) {
				this.offsetX = new byte[this.imageCount];
				this.offsetY = new byte[this.imageCount];
			}
			this.widths = new byte[this.imageCount];
			this.heights = new byte[this.imageCount];
			// colorMode is allocated only once, so solid-color marks from an earlier load stay
			// set.
			if (this.colorMode == null) {
				this.colorMode = new byte[this.imageCount];
				for (int i = 0; i < this.imageCount; i++) {
					this.colorMode[i] = 0;
				}
			}

			for (int i = 0; i < this.imageCount; i++) {
				if ((this.flags & 0x2) != 0) {
					this.offsetX[i] = data[(pos++)];
					this.offsetY[i] = data[(pos++)];
				}
				boolean hasColor;
				// Per image: optional x/y offset bytes, then a color flag byte, followed by a
				// 4-byte little-endian fill color when nonzero, then width and height.
				if (data[(pos++)] == 0) {
					hasColor = false;
				} else {
					hasColor = true;
					this.colorMode[i] = 2;
					if (this.fillColors == null) {
						this.fillColors = new int[this.imageCount];
					}
				}
				if (hasColor) {
					this.fillColors[i] = ((data[(pos++)] & 0xFF)
							+ ((data[(pos++)] & 0xFF) << 8)
							+ ((data[(pos++)] & 0xFF) << 16) + ((data[(pos++)] & 0xFF) << 24));
				}
				this.widths[i] = data[(pos++)];
				// Width -1 marks an empty image. No height is stored, six bytes are skipped, and
				// heights[i] stays 0.
				if (this.widths[i] == -1) {
					pos += 6;
				} else
					this.heights[i] = data[(pos++)];
			}
		}
		int partLen;
		if ((partLen = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)) > 0) {
			this.partData = new byte[partLen << 2];
			System.arraycopy(data, pos, this.partData, 0,
					this.partData.length);
			pos += this.partData.length;
		}
		int frameStartCount;
		if ((frameStartCount = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)) > 0) {
			this.partCounts = new byte[frameStartCount];
			this.frameStarts = new short[frameStartCount];
			for (int k = 0; k < frameStartCount; k++) {
				this.partCounts[k] = data[(pos++)];

				this.frameStarts[k] = ((short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)));
			}
			if (frameInfo == null) {
				frameInfo = new int[4];
			}
			pos += (frameStartCount << 2);
		}
		int entryCount;
		if ((entryCount = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)) > 0) {
			// Five bytes per entry: frame index, one byte not read here, x, y and flags.
			this.entryData = new byte[entryCount * 5];
			System.arraycopy(data, pos, this.entryData, 0,
					this.entryData.length);
			pos += this.entryData.length;
		}
		int seqCount;
		if ((seqCount = (data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)) > 0) {
			this.seqCounts = new byte[seqCount];
			this.seqStarts = new short[seqCount];
			for (int s = 0; s < seqCount; s++) {
				this.seqCounts[s] = data[(pos++)];

				this.seqStarts[s] = ((short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)));
			}
		}
		if (this.imageCount <= 0) {
			System.gc();
			return;
		}

		// Without bit 0x1000000 only geometry is loaded. packedPixels stays null and decodePixels
		// returns null, so only solid-color images and already built images can draw.
		if ((this.flags & 0x1000000) == 0) {
			return;
		}
		short paletteFormat = (short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8));

		this.paletteCount = (data[(pos++)] & 0xFF);

		int paletteSize;
		// A size byte of 0 stands for 256 entries.
		if ((paletteSize = data[(pos++)] & 0xFF) == 0) {
			paletteSize = 256;
		}
		// There are only 16 slots, so paletteCount must not exceed 16.
		this.palettes = new int[16][];

		for (int p = 0; p < this.paletteCount; p++) {
			this.palettes[p] = new int[paletteSize];

			if (paletteFormat == -30584) {
				for (int c = 0; c < paletteSize; c++) {
					int argb;
					// Each entry is a little-endian ARGB int. Any entry that is not fully opaque
					// sets hasAlpha, and load never clears it.
					if (((argb = (data[(pos++)] & 0xFF)
							+ ((data[(pos++)] & 0xFF) << 8) + ((data[(pos++)] & 0xFF) << 16) + ((data[(pos++)] & 0xFF) << 24))
							& 0xFF000000) != -16777216) {
						this.hasAlpha = true;
					}
					this.palettes[p][c] = argb;
				}
			} else if (paletteFormat == 17476) {
				for (int c = 0; c < paletteSize; c++) {
					int px; 
					if (((px = (data[(pos++)] & 0xFF)
							+ ((data[(pos++)] & 0xFF) << 8)) & 0xF000) != 61440) {
						this.hasAlpha = true;
					}
					// Each 4-bit channel fills both nibbles of its byte, so 0xF1A3 becomes
					// 0xFF11AA33. An alpha nibble below 0xF marks the layer as translucent.
					this.palettes[p][c] = (px & 0xF000) << 16 
							| (px & 0xF000) << 12 | (px & 0xF00) << 12
							| (px & 0xF00) << 8 | (px & 0xF0) << 8
							| (px & 0xF0) << 4 | (px & 0xF) << 4 | px & 0xF;
				}
			} else if (paletteFormat == 21781) {
				for (int c = 0; c < paletteSize; c++) {
					int px; int alpha;
					alpha = -16777216;
					if (((px = (data[(pos++)] & 0xFF)
							+ ((data[(pos++)] & 0xFF) << 8)) & 0x8000) != 32768) {
						alpha = 0;
						this.hasAlpha = true;
					}
					// Bit 15 chooses fully opaque or fully transparent. Each 5-bit channel moves
					// to the top of its byte with zero low bits, so 0xFFFF becomes 0xFFF8F8F8.
					this.palettes[p][c] = alpha | (px & 0x7C00) << 9
							| (px & 0x3E0) << 6 | (px & 0x1F) << 3;
				}
			}
		}

		this.encoding = ((short) ((data[(pos++)] & 0xFF) + ((data[(pos++)] & 0xFF) << 8)));
		if (this.encoding == 25840) {
			// The index field is just wide enough to address paletteSize entries, and the run
			// count sits above it. 16 entries give mask 15 and shift 4; 256 entries give mask 255
			// and shift 8, which leaves no run bits.
			int bits = paletteSize - 1;
			this.indexMask = 1;
			this.indexShift = 0;
			while (bits != 0) {
				bits >>= 1;
				this.indexMask <<= 1;
				this.indexShift++;
			}
			this.indexMask--;
		}
		if (this.imageCount > 0) {
			this.pixelOffsets = new short[this.imageCount];

			// Only images firstImage..lastImage receive packed pixels; every other image is marked
			// -1. Offsets are stored as shorts and read back with & 0xFFFF.
			int packed = 0;
			int cursor = pos;
			int imageIndex = 0;
			// Images before firstImage are skipped by following their 16-bit size prefixes.
			while (imageIndex < firstImage) {
				int size = (data[cursor] & 0xFF)
						+ ((data[(cursor + 1)] & 0xFF) << 8);
				cursor += 2;

				cursor += size;

				this.pixelOffsets[imageIndex++] = -1;
			}

			while (imageIndex <= lastImage) {
				int size = (data[cursor]
						& 0xFF)
						+ ((data[(cursor + 1)] & 0xFF) << 8);
				cursor += 2;

				this.pixelOffsets[imageIndex++] = ((short) packed);

				cursor += size;
				packed += size;
			}

			while (imageIndex < this.imageCount) {
				this.pixelOffsets[imageIndex++] = -1;
			}

			this.packedPixels = new byte[packed];

			// This second pass restarts at pos, because cursor has already passed the data. It
			// copies only the kept blocks.
			for (int image = 0; image < this.imageCount; image++) {
				int size = (data[(pos)] & 0xFF)
						+ ((data[(pos + 1)] & 0xFF) << 8);
				pos += 2;
				if (this.pixelOffsets[image] != -1) {
					System.arraycopy(data, pos, this.packedPixels,
							this.pixelOffsets[image] & 0xFFFF, size);
				}
				pos += size;
			}
		}
		System.gc();
	}

	final void buildPaletteImages(int palette, int firstImage, int lastImage,
			int reserved) {
		if (this.imageCount == 0) {
			return;
		}
		if (lastImage == -1) {
			lastImage = this.imageCount - 1;
		}
		if (this.rgbImages == null) {
			// palette must be below paletteCount.
			this.rgbImages = new Image[this.paletteCount][];
		}
		if (this.rgbImages[palette] == null) {
			this.rgbImages[palette] = new Image[this.imageCount];
		}
		// decodePixels reads currentPalette, so it is switched here and restored afterwards.
		int savedPalette = this.currentPalette;
		this.currentPalette = palette;
		System.gc();

		for (int image = firstImage; image <= lastImage; image++) {
			// Only pixel images are prebuilt, not width -1 or solid-color images. A zero-size or
			// undecodable image keeps a null slot and is decoded at draw time.
			if ((this.widths[image] != -1)
					&& (this.colorMode[image] == 0)) {
				int w = this.widths[image] & 0xFF;
				int h = this.heights[image] & 0xFF;
				int[] pixels;
				if ((w != 0)
						&& (h != 0)
						&& ((pixels = decodePixels(image, 0)) != null)) {
					boolean alpha = false;
					int count = w * h;
					for (int p = 0; p < count; p++) {
						if ((pixels[p] & 0xFF000000) != -16777216) {
							alpha = true;
							break;
						}
					}
					this.rgbImages[palette][image] = Image
							.createRGBImage(pixels, w, h, alpha);
				}
			}
		}
		System.gc();
		this.currentPalette = savedPalette;

		System.gc();
		if ((this.imageCount == 0) || (this.rgbImages == null)
				|| (this.frameStarts == null)) {
			return;
		}
		if (this.flippedHImages == null) {
			this.flippedHImages = new Image[this.paletteCount][];
		}
		if (this.flippedVImages == null) {
			this.flippedVImages = new Image[this.paletteCount][];
		}
		if (this.flippedHVImages == null) {
			this.flippedHVImages = new Image[this.paletteCount][];
		}
		// Rebuilding a palette replaces its flipped caches. Only images that some part uses with a
		// flip flag are prebuilt; the rest are made on first draw.
		this.flippedHImages[palette] = new Image[this.rgbImages[palette].length];
		this.flippedVImages[palette] = new Image[this.rgbImages[palette].length];
		this.flippedHVImages[palette] = new Image[this.rgbImages[palette].length];
		// part flag bit 1 mirrors horizontally, bit 2 flips vertically
		for (int frame = 0; frame < this.frameStarts.length; frame++) {
			for (int part = 0; part < this.partCounts[frame]; part++) {
				if (((this.getPartFlags(frame, part) & 0x1) != 0)
						&& ((this.getPartFlags(frame, part) & 0x2) != 0)) {
					int index = this.getPartImage(frame, part);
					if (this.rgbImages[palette][index] != null) {
						this.flippedHVImages[palette][index] = rotate180(this.rgbImages[palette][index]);
					}
				} else if ((this.getPartFlags(frame, part) & 0x1) != 0) {
					int index = this.getPartImage(frame, part);
					if (this.rgbImages[palette][index] != null) {
						this.flippedHImages[palette][index] = mirrorImage(this.rgbImages[palette][index]);
					}
				} else if ((this.getPartFlags(frame, part) & 0x2) != 0) {
					int index = this.getPartImage(frame, part);
					if (this.rgbImages[palette][index] != null) {
						this.flippedVImages[palette][index] = flipImage(this.rgbImages[palette][index]);
					}
				}
			}
		}
	}

	/**
	 * Cached images survive this call, but images not cached can no longer be decoded.
	 */
	final void release() {
		this.palettes = null;
		this.packedPixels = null;
		this.pixelOffsets = null;
		System.gc();
	}

	final int getSeqCount(int index) {
		return this.seqCounts[index] & 0xFF;
	}

	final int getPartCount(int index) {
		return this.partCounts[index] & 0xFF;
	}

	final int getFrameRight(int frame) {
		computeBounds(frameInfo, frame, 0, 0, 0);
		// The result is masked to 0..255. frameInfo exists only after a load that read frame
		// starts.
		return frameInfo[2] & 0xFF;
	}

	final int getFrameBottom(int frame) {
		computeBounds(frameInfo, frame, 0, 0, 0);
		return frameInfo[3] & 0xFF;
	}

	final int getPartImage(int frame, int part) {
		// Each part record is four bytes: image, x, y and flags. Since + binds tighter than <<,
		// the offset is (frameStarts[frame] + part) * 4, so start 3 and part 2 give byte 20.
		int offset = this.frameStarts[frame] + part << 2;
		return this.partData[offset] & 0xFF;
	}

	final int getPartX(int frame, int part) {
		int offset = this.frameStarts[frame] + part << 2;
		return this.partData[(offset + 1)];
	}

	final int getPartY(int frame, int part) {
		int offset = this.frameStarts[frame] + part << 2;
		return this.partData[(offset + 2)];
	}

	final int getPartFlags(int frame, int part) {
		int offset = this.frameStarts[frame] + part << 2;
		return this.partData[(offset + 3)];
	}

	final int getPartWidth(int frame, int part) {
		int offset = this.frameStarts[frame] + part << 2;
		int image = this.partData[offset] & 0xFF;
		return this.widths[image] & 0xFF;
	}

	final int getPartHeight(int frame, int part) {
		int offset = this.frameStarts[frame] + part << 2;
		int image = this.partData[offset] & 0xFF;
		return this.heights[image] & 0xFF;
	}

	final int getEntryFrame(int seq, int index) {
		int offset = (this.seqStarts[seq] + index) * 5;
		return this.entryData[offset] & 0xFF;
	}

	/**
	 * Bounds are the union of all part rectangles. Flag bit 1 or 2 mirrors the box about originX
	 * or originY, so parts spanning x 2..10 with bit 1 and origin 50 give left 40.
	 */
	final void computeBounds(int[] bounds, int frame, int originX,
			int originY, int flags) {
		// bounds doubles as scratch for each part, so its incoming values are lost.
		fillPartBounds(bounds, frame, 0);

		int partCount = this.partCounts[frame] & 0xFF;
		int minX = bounds[0];
		int minY = bounds[1];
		int width = bounds[2] - bounds[0];
		int height = bounds[3] - bounds[1];
		for (int part = 1; part < partCount; part++) {
			fillPartBounds(bounds, frame, part);

			if (bounds[0] < minX) {
				width += (minX - bounds[0]);
				minX = bounds[0];
			}
			if (bounds[1] < minY) {
				height += (minY - bounds[1]);
				minY = bounds[1];
			}
			if (bounds[2] > minX + width) {
				width = bounds[2] - minX;
			}
			if (bounds[3] > minY + height) {
				height = bounds[3] - minY;
			}
		}
		int left;
		if ((flags & 0x1) != 0) {
			left = originX - (minX + width);
		} else {
			left = originX + minX;
		}
		int top;
		if ((flags & 0x2) != 0) {
			top = originY - (minY + height);
		} else {
			top = originY + minY;
		}
		bounds[0] = left;
		bounds[1] = top;
		bounds[2] = (bounds[0] + width);
		bounds[3] = (bounds[1] + height);
	}

	private void fillPartBounds(int[] bounds, int frame, int part) {
		bounds[0] = getPartX(frame, part);
		bounds[1] = getPartY(frame, part);
		bounds[2] = (bounds[0] + getPartWidth(frame, part));
		bounds[3] = (bounds[1] + getPartHeight(frame, part));
	}

	final void drawEntry(Graphics graphics, int seq, int index, int x, int y, int flags)
	{
		int base = (this.seqStarts[seq] + index) * 5;
		int frameIndex = this.entryData[base] & 0xFF;
		int drawX;
		if ((flags & 0x1) != 0) {
			drawX = x - this.entryData[(base + 2)];
		} else {
			drawX = x + this.entryData[(base + 2)];
		}
		int drawY;
		if ((flags & 0x2) != 0) {
			drawY = y - this.entryData[(base + 3)];
		} else {
			drawY = y + this.entryData[(base + 3)];
		}
		drawFrame(graphics, frameIndex, drawX, drawY, flags ^ this.entryData[(base + 4)] & 0xF);
	}

	final void drawFrame(Graphics graphics, int frame, int x, int y, int flags)
	{
		int partCount = this.partCounts[frame] & 0xFF;
		for (int part = 0; part < partCount; part++) {
			int offset = this.frameStarts[frame] + part << 2;
			int partFlags = this.partData[(offset + 3)] & 0xFF;
			int imageIndex = this.partData[offset] & 0xFF;
			int drawX;
			if ((flags & 0x1) != 0) {
				// Mirroring reflects the part about x: offset 3 and width 10 at x 100 land at 87
				// instead of 103.
				drawX = x - ((this.widths[imageIndex] & 0xFF) + this.partData[(offset + 1)]);
			} else
				drawX = x + this.partData[(offset + 1)];
			int drawY;
			if ((flags & 0x2) != 0) {
				drawY = y - ((this.heights[imageIndex] & 0xFF) + this.partData[(offset + 2)]);
			} else {
				drawY = y + this.partData[(offset + 2)];
			}
			if (GameState.wrapNegativeOffsets) {
				if (drawY < 0) {
					drawY += 255;
				}
				if (drawX < 0) {
					drawX += 255;
				}
			}
			// & binds tighter than ^, so only the part's low four flag bits toggle the caller's
			// flags. A mirrored part inside a mirrored frame therefore draws unmirrored.
			int combined = flags ^ partFlags & 0xF;

			int w = this.widths[imageIndex] & 0xFF;
			int h = this.heights[imageIndex] & 0xFF;
			// A stored width of 255 is the -1 empty-image marker from load.
			if (w == 255) {
				continue;
			}
			if (this.colorMode[imageIndex] != 0) {
				graphics.setColor(this.fillColors[imageIndex]);
				graphics.fillRect(drawX, drawY, w, h);
			} else {
				Image image = null;
				if ((this.rgbImages != null)
						&& (this.rgbImages[this.currentPalette] != null)) {
					image = this.rgbImages[this.currentPalette][imageIndex];
				}
				int[] pixels;
				// When no cached image exists for the current palette, the image is decoded into
				// pixelBuffer and flipped there in place.
				if (image == null) {
					if ((pixels = this.decodePixels(imageIndex, 0)) == null) {
						continue;
					}
					if ((combined & 0x1) != 0) {
						mirrorRows(w, h);
					}
					if ((combined & 0x2) != 0) {
						flipRows(w, h);
					}
					graphics.drawRGB(pixels, 0, w, drawX, drawY, w, h, this.hasAlpha);
				} else if (((combined & 0x1) != 0) && ((combined & 0x2) != 0)) {
					if (this.flippedHVImages[this.currentPalette][imageIndex] == null) {
						this.flippedHVImages[this.currentPalette][imageIndex] = rotate180(
								this.rgbImages[this.currentPalette][imageIndex]);
					}
					graphics.drawImage(this.flippedHVImages[this.currentPalette][imageIndex], drawX, drawY, 0);
				} else if ((combined & 0x1) != 0) {
					if (this.flippedHImages[this.currentPalette][imageIndex] == null) {
						this.flippedHImages[this.currentPalette][imageIndex] = mirrorImage(
								this.rgbImages[this.currentPalette][imageIndex]);
					}
					graphics.drawImage(this.flippedHImages[this.currentPalette][imageIndex], drawX, drawY, 0);
				} else if ((combined & 0x2) != 0) {
					if (this.flippedVImages[this.currentPalette][imageIndex] == null) {
						this.flippedVImages[this.currentPalette][imageIndex] = flipImage(
								this.rgbImages[this.currentPalette][imageIndex]);
					}
					graphics.drawImage(this.flippedVImages[this.currentPalette][imageIndex], drawX, drawY, 0);
				} else {
					graphics.drawImage(this.rgbImages[this.currentPalette][imageIndex], drawX, drawY, 0);
				}
			}
		}
	}

	private int[] decodePixels(int image, int unused) {
		if ((this.packedPixels == null) || (this.pixelOffsets == null)) {
			return null;
		}
		int w = this.widths[image] & 0xFF;
		int h = this.heights[image] & 0xFF;
		// Output goes into the shared static pixelBuffer, which must already hold at least width *
		// height ints. The next decode, mirror or flip overwrites it.
		int[] pixels = pixelBuffer;
		int[] pal;
		if ((pal = this.palettes[this.currentPalette]) == null) {
			return null;
		}

		byte[] packed = this.packedPixels;
		int src = this.pixelOffsets[image] & 0xFFFF;
		int out = 0;
		int total = 0 + w * h;
		if (this.encoding == 25840) {
			for (String s = Integer
					.toBinaryString(this.indexMask); s.length() < 8; s = "0" + s) {
				;
			}

			while (out < total) {
				int code;
				for (String s = Integer.toBinaryString(code = packed[(src++)] & 0xFF); s
						.length() < 8; s = "0" + s) {
					;
				}
				for (String s = Integer.toHexString(pal[(code & this.indexMask)]); s
						.length() < 8; s = "0" + s) {
					;
				}

				int color = pal[(code & this.indexMask)];
				// One byte holds both index and run, and the loop below writes run + 1 pixels.
				// With shift 4, the byte 0x35 paints pal[5] four times.
				int run = code >> this.indexShift;
				while (true) {
					int left = run;
					run = left - 1;
					if (left < 0) {
						break;
					}
					pixels[(out++)] = color;
				}
			}
		} else if (this.encoding == 10225) {
			runLoop: while (out < total) {
				int code;
				// A byte above 127 starts a run: its low seven bits count how often the next
				// byte's palette entry repeats, so 0x83 0x07 gives three pixels of pal[7]. Any
				// other byte is a single palette index.
				if ((code = packed[(src++)] & 0xFF) > 127) {
					int color = pal[(packed[(src++)] & 0xFF)];
					code -= 128;
					while (true) {
						int left = code;
						code = left - 1;
						if (left <= 0) {
							continue runLoop;
						}
						pixels[(out++)] = color;
					}
				}

				pixels[(out++)] = pal[code];
			}
		} else if (this.encoding == 22258) {
			copyLoop: while (out < total) {
				int code;
				// A byte above 127 announces code - 128 literal palette indices. Otherwise the
				// next byte's color repeats code times, and a code of 0 consumes that byte without
				// writing a pixel.
				if ((code = packed[(src++)] & 0xFF) > 127) {
					code -= 128;
					while (true) {
						int left = code;
						code = left - 1;
						if (left <= 0) {
							continue copyLoop;
						}
						pixels[(out++)] = pal[(packed[(src++)] & 0xFF)];
					}
				}

				int color = pal[(packed[(src++)] & 0xFF)];
				while (true) {
					int left = code;
					code = left - 1;
					if (left <= 0) {
						break;
					}
					pixels[(out++)] = color;
				}
			}
		} else if (this.encoding == 5632) {
			// Two pixels per byte, high nibble first. The branches below pack four and eight
			// pixels per byte, most significant bits first.
			while (out < total) {
				pixels[(out++)] = pal[(packed[src] >> 4 & 0xF)];
				pixels[(out++)] = pal[(packed[src] & 0xF)];
				src++;
			}
		} else if (this.encoding == 1024) {
			while (out < total) {
				pixels[(out++)] = pal[(packed[src] >> 6 & 0x3)];
				pixels[(out++)] = pal[(packed[src] >> 4 & 0x3)];
				pixels[(out++)] = pal[(packed[src] >> 2 & 0x3)];
				pixels[(out++)] = pal[(packed[src] & 0x3)];
				src++;
			}
		} else if (this.encoding == 512) {
			while (out < total) {
				pixels[(out++)] = pal[(packed[src] >> 7 & 0x1)];
				pixels[(out++)] = pal[(packed[src] >> 6 & 0x1)];
				pixels[(out++)] = pal[(packed[src] >> 5 & 0x1)];
				pixels[(out++)] = pal[(packed[src] >> 4 & 0x1)];
				pixels[(out++)] = pal[(packed[src] >> 3 & 0x1)];
				pixels[(out++)] = pal[(packed[src] >> 2 & 0x1)];
				pixels[(out++)] = pal[(packed[src] >> 1 & 0x1)];
				pixels[(out++)] = pal[(packed[src] & 0x1)];
				src++;
			}
		} else if (this.encoding == 22018) {
			while (out < total) {
				pixels[(out++)] = pal[(packed[(src++)] & 0xFF)];
			}
		}

		return pixels;
	}

	final void setCurrentPalette(int palette) {
		this.currentPalette = palette;
	}

	final void layoutText(String s, int start, int end) {
		textWidth = 0;
		textHeight = 0;
		int lineWidth = 0;
		int from = start >= 0 ? start : 0;
		int to = end >= 0 ? end : s.length();

		// The position arrays hold at most 80 visible glyphs per layout.
		int glyphCount = 0;

		for (int pos = from; pos < to; pos++) {
			int ch;
			// Lowercase folds to uppercase and U+2122 maps to 164. Cyrillic 1025 and 1040..1071
			// move down by 512, so 1040 becomes 528; other codes past charMap become '?'.
			if ((ch = s.charAt(pos)) > ' ') {
				if ((ch >= 'a') && (ch <= 'z')) {
					ch -= 32;
				}
				if (ch == 8482) {
					ch = 164;
				}
				else if ((ch == 1025)
						|| ((ch >= 1040) && (ch <= 1071))) {
					ch -= 512;
				}
				else if (ch >= this.charMap.length) {
					ch = 63;
				}
				int glyph = this.charMap[ch] & 0xFF;
				charX[glyphCount] = lineWidth;
				charY[glyphCount] = textHeight;
				charGlyphs[glyphCount] = ((byte) glyph);
				glyphCount++;
				int base = (this.seqStarts[0] + glyph) * 5;
				computeBounds(this.glyphBounds, this.entryData[base] & 0xFF, 0,
						0, this.entryData[(base + 4)] & 0xF);
				// The advance is glyph width minus its left offset plus the metrics[0] spacing.
				// Bounds 1..6 with spacing 1 advance by 5.
				lineWidth += this.glyphBounds[2] - this.glyphBounds[0] - this.glyphBounds[0]
						+ this.metrics[0];
				if (isBold) {
					lineWidth++;
				}
			} else if (ch == 32) {
				// metrics[3] is the space advance; metrics[0] comes off it. Characters below space
				// other than newline take no room.
				lineWidth += this.metrics[3] - this.metrics[0];
			} else if (ch == 10) {
				if (lineWidth > textWidth) {
					textWidth = lineWidth;
				}
				lineWidth = 0;
				textHeight = textHeight + this.metrics[1] + this.metrics[2];
			}
		}
		if (lineWidth > textWidth) {
			textWidth = lineWidth;
		}
		// The spacing after the last glyph is dropped. Each newline adds the line height
		// metrics[2] plus the gap metrics[1], while the last line adds only metrics[2].
		if (textWidth > 0) {
			textWidth -= this.metrics[0];
		}
		textHeight += this.metrics[2];

		charCount = glyphCount;
	}

	final void drawText(Graphics graphics, String s, int x, int y, int align) {
		drawString(graphics, s, x, y, align, false);
	}

	final void drawString(Graphics graphics, String s, int x, int y, int align,
			boolean bold) {
		isBold = bold;
		// lineStart and lineEnd restrict layout to one line's slice; -1 means the whole string.
		layoutText(s, lineStart, lineEnd);
		// Bit 0x8 right-aligns and 0x1 centers horizontally; 0x20 bottom-aligns and 0x2 centers
		// vertically.
		if ((align & 0x8) != 0) {
			x -= textWidth;
		} else if ((align & 0x1) != 0) {
			x -= (textWidth >> 1);
		}
		if ((align & 0x20) != 0) {
			y -= textHeight;
		} else if ((align & 0x2) != 0) {
			y -= (textHeight >> 1);
		}
		for (int g = 0; g < charCount; g++) {
			drawEntry(graphics, 0, charGlyphs[g] & 0xFF, x
					+ charX[g], y + charY[g], 0);
			// Bold draws each glyph again one pixel to the right. isBold is cleared after the
			// first glyph, so later layouts stop adding the extra pixel.
			if (bold) {
				drawEntry(graphics, 0, charGlyphs[g] & 0xFF, x
						+ charX[g] + 1, y + charY[g], 0);
				isBold = false;
			}
		}
	}

	final void drawWrapped(Graphics graphics, String s, int x, int y, int align,
			int clipTop, int clipHeight) {
		short lineHeight = this.metrics[2];
		short gap = this.metrics[1];
		// N lines take N heights plus N - 1 gaps, so 3 lines of 10 with gap 2 need 34.
		int totalHeight = lineHeight * GameState.wrappedLineCount + gap * (GameState.wrappedLineCount - 1);
		if ((align & 0x20) != 0) {
			y -= totalHeight;
		} else if ((align & 0x2) != 0) {
			y -= (totalHeight >> 1);
		}
		// Vertical alignment was already applied to the whole block, so bit 0x2 is dropped and
		// 0x10 added. & binds before |.
		int flagsOut = 0x10 | align & 0xD;

		for (int line = 0; line < GameState.wrappedLineCount; line++) {
			// Each line starts one past the previous end, skipping the separator.
			lineStart = (line > 0 ? GameState.wrappedLineEnds[(line - 1)] + 1 : 0);
			lineEnd = GameState.wrappedLineEnds[line];
			// Lines above the clip are skipped, and drawing stops at the first line starting below
			// it.
			if (y + line * (lineHeight + gap) < clipTop) {
				continue;
			}
			if (y + line * (lineHeight + gap) > clipTop + clipHeight) {
				break;
			}

			// a leading marker character selects the palette for the line
			if (s.length() > lineStart) {
				if (s.charAt(lineStart) == '\u00a5') {
					this.currentPalette = 3;

					lineStart += 1;
				} else if (s.charAt(lineStart) == '$') {
					this.currentPalette = 2;

					lineStart += 1;
				} else {
					this.currentPalette = 1;
				}
			}

			drawString(graphics, s, x, y
					+ line * (lineHeight + gap), flagsOut, false);
		}

		// Resetting lets later drawString calls cover whole strings again.
		lineStart = lineEnd = -1;
	}

	final int drawLines(Graphics graphics, String s, int x, int y, int align) {
		int lineCount = 0;
		int length = s.length();
		// Room for 100 line ends, so at most 99 newlines.
		int[] ends = new int[100];

		for (int idx = 0; idx < length; idx++)
			if (s.charAt(idx) == '\n') {
				ends[(lineCount++)] = idx;
			}
		ends[(lineCount++)] = length;

		short lineHeight = this.metrics[2];
		short gap = this.metrics[1];
		int totalHeight = lineHeight * lineCount + gap * (lineCount - 1);
		if ((align & 0x20) != 0) {
			y -= totalHeight;
		} else if ((align & 0x2) != 0) {
			y -= (totalHeight >> 1);
		}
		int flagsOut = 0x10 | align & 0xD;

		for (int line = 0; line < lineCount; line++) {
			lineStart = (line > 0 ? ends[(line - 1)] + 1 : 0);
			lineEnd = ends[line];

			drawString(graphics, s, x, y + line * (lineHeight + gap),
					flagsOut, false);
		}

		lineStart = lineEnd = -1;
		return totalHeight;
	}

	/**
	 * Reads the image into the shared pixelBuffer, transforms it in place and always creates an
	 * image with alpha.
	 */
	static Image rotate180(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();

		image.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
		mirrorRows(width, height);
		flipRows(width, height);
		return Image.createRGBImage(pixelBuffer, width, height, true);
	}

	static Image mirrorImage(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();

		image.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
		mirrorRows(width, height);
		return Image.createRGBImage(pixelBuffer, width, height, true);
	}

	/**
	 * Swaps each row end to end in pixelBuffer; with an odd width the middle pixel stays put.
	 */
	private static void mirrorRows(int width, int height) {
		int total = width * height;

		int x = 0;
		int rowStart = 0;
		int half = width / 2;
		while (rowStart < total) {
			for (; x < half; x++) {
				int temp = pixelBuffer[(rowStart + x)];
				pixelBuffer[(rowStart + x)] = pixelBuffer[(rowStart + width - 1 - x)];
				pixelBuffer[(rowStart + width - 1 - x)] = temp;
			}
			rowStart += width;
			x = 0;
		}
	}

	static Image flipImage(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();

		image.getRGB(pixelBuffer, 0, width, 0, 0, width, height);
		flipRows(width, height);
		return Image.createRGBImage(pixelBuffer, width, height, true);
	}

	/**
	 * Swaps rows top to bottom, one column at a time, using width as the row stride.
	 */
	private static void flipRows(int width, int height) {
		int x = 0;
		int col = 0;
		int half = height / 2;
		while (col < width) {
			for (; x < half; x++) {
				int rowOffset = x * width;
				int temp = pixelBuffer[(rowOffset + col)];
				pixelBuffer[(rowOffset + col)] = pixelBuffer[((height - x - 1)
						* width + col)];
				pixelBuffer[((height - x - 1) * width + col)] = temp;
			}
			col++;
			x = 0;
		}
	}
}
