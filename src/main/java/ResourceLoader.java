import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceLoader
{
	private static final PagedResourceLoader store = new PagedResourceLoader();

	private ResourceLoader()
	{
	}

	public static SpriteFrame[] loadFrames(int id)
	{
		return loadFrameSet(id, null);
	}

	public static byte[] readBytes(int id)
	{
		return store.readEntry(id);
	}

	/**
	 * The start is marked when supported, so a caller can reset to it.
	 */
	public static DataInputStream openStream(int id)
	{
		DataInputStream stream = store.openEntry(id);

		if (stream.markSupported())
			stream.mark(0);

		return stream;
	}

	public static byte getFormat(int id)
	{
		return store.getFlag(id);
	}

	public static int getSize(int id)
	{
		return store.getSize(id);
	}

	public static PartLibrary getInfo(int id)
	{
		return PartLibrary.load(id);
	}

	public static StringPool openReader(int id)
	{
		DataInputStream stream = openStream(id);

		return new StringPool(stream, getSize(id));

	}

	static boolean[] formatFlags;
	static byte[] fieldWidths;
	static short[] fieldValues;

	private static char atlasId;

	private static int chunkDataOffset;

	/**
	 * Skips an 8-byte header, then walks records made of a 4-byte size, a 4-byte tag and size + 4
	 * further bytes. Returns the size of the first record tagged 1347179589 ("PLTE") and leaves
	 * chunkDataOffset at its data. Returns -1 if tag 1229278788 ("IDAT") comes first. Running off
	 * the end throws EOFException.
	 */
	private static int findChunk(DataInputStream stream)
			throws IOException
	{
		stream.skipBytes(8);

		chunkDataOffset = 8;
		int chunkSize = -1;

		while (true)
		{
			int size = stream.readInt();
			int tag = stream.readInt();
			chunkDataOffset += 8;

			if (1347179589 == tag)
			{
				chunkSize = size;
				break;
			}

			if (1229278788 == tag)
				break;

			stream.skipBytes(size + 4);
			chunkDataOffset += size + 4;
		}

		return chunkSize;
	}

	public static Image createImage(byte[] encodedImage, int offset, int length)
	{
		touch();

		Image image = Image.createImage(encodedImage, offset, length);

		touch();
		return image;
	}

	/**
	 * Exchanges palette with the same number of bytes at the chunk's data, so a second call with
	 * the same array restores both. A null palette or a missing chunk leaves both untouched.
	 */
	public static void swapChunkData(byte[] block, int offset, byte[] palette)
	{
		if (palette == null)
			return;

		DataInputStream stream = toStream(block, offset, block.length - offset);
		try
		{
			if (findChunk(stream) == -1)
				return;

			// chunkDataOffset is the position set by findChunk, counted from offset.
			int dest = offset + chunkDataOffset;
			int i = 0;
			
			while (i < palette.length)
			{
				byte blockByte = block[dest];
				block[(dest++)] = palette[i];
				palette[(i++)] = blockByte;
			}
		}
		catch (Exception e)
		{
		}
	}

	public static SpriteFrame[] loadFrameSet(int id, byte[] palette)
	{
		DataInputStream stream = openStream(id);

		return decodeFrames(id, palette, stream, null);
	}

	/**
	 * Any exception returns null. formatFlags, fieldWidths and fieldValues are static scratch
	 * arrays reused by every call.
	 */
	private static SpriteFrame[] decodeFrames(int id, byte[] palette, DataInputStream stream, DataInputStream atlasStream)
	{
		SpriteFrame[] frames = null;
		try
		{
			atlasId = ((char) (id & 0xFC00 | stream.readChar()));
			stream.readByte();

			// blockSize includes the two 2-byte flag words read next, hence the minus 4.
			int blockSize = stream.readShort();

			byte[] block = new byte[blockSize - 4];

			char flagWord = stream.readChar();
			char flagsAndCount = stream.readChar();

			stream.readFully(block);

			if (formatFlags == null)
			{
				ResourceLoader.touch();
				formatFlags = new boolean[20];
				fieldWidths = new byte[10];
				fieldValues = new short[10];
			}

			int flagBit = 32768;
			for (int i = 0; i < 4; ++i)
			{
				formatFlags[(16 + i)] = ((flagsAndCount & flagBit) != 0);
				flagBit >>= 1;
			}

			// The top 4 bits of flagsAndCount are flags 16 to 19. The low 12 bits give the frame
			// count, at most 4095.
			int frameCount = flagsAndCount & 0xFFF;

			for (int i = 0; i < 16; ++i)
				formatFlags[i] = ((flagWord >> i & 0x1) == 0);

			// Ten fields, in groups of 2, 4 and 4. An enabled group takes each field's width (1 or
			// 2 bytes) from formatFlags[5] onward, in order. A disabled group uses none of those
			// flags and gives width 0, meaning the field reads as 0.
			int flagIndex = 5;
			int fieldIndex = 0;
			for (int t = 0; t < 3; ++t)
			{
				int count = t == 0 ? 2 : 4;

				for (int k = 0; k < count; ++k)
					fieldWidths[(fieldIndex++)] = (formatFlags[t] ? (byte) (formatFlags[(flagIndex++)] ? 2 : 1) : 0);

			}

			ResourceLoader.touch();
			frames = new SpriteFrame[frameCount];

			for (int i = 0; i < frameCount; ++i)
				frames[i] = new SpriteFrame();

			SpriteFrame.assignAtlas(frames, atlasId, palette, atlasStream);

			for (int i = 0; i < frameCount; ++i)
			{
				int offset = 0;
				for (int j = 0; j < fieldValues.length; ++j)
				{
					int value = 0;

					int widthShift = fieldWidths[j] - 1;

					if (widthShift >= 0)
					{
						// Each field is a column of frameCount entries. Example: with 3 frames of
						// 1-byte values starting at 0, frame 1 reads pos 1 and the next column
						// starts at 1 + 2 = 3.
						int pos = offset + (i << widthShift);

						if (widthShift == 0)
						{
							value = block[pos];

							// Single bytes are signed for fields 0, 1, 6 and 7 and unsigned
							// otherwise. Two-byte values are big-endian and turn negative above
							// 32767 once stored as short.
							if ((j > 1) && (!(j == 6 || j == 7)))
								value &= 255;
						}
						else
						{
							value = ((block[pos] & 0xFF) << 8 | block[(pos + 1)] & 0xFF);
						}

						offset = pos + ((frameCount - i) << widthShift);
					}

					fieldValues[j] = (short) value;
				}

				frames[i].load(fieldValues);
			}

			return frames;
		}
		catch (Exception u)
		{
			frames = null;
		}
		return frames;
	}

	public static DataInputStream toStream(byte[] bytes, int offset, int length)
	{
		return new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
	}

	public static Image loadImage(int id, byte[] palette)
	{
		return store.getImage(id, palette);
	}

	public static boolean decodeStream(DataInputStream stream)
	{
		return store.loadFrom(stream, 0);
	}

	public static Image getImage(int id)
	{
		return loadImage(id, null);
	}

	public static void clearCache()
	{
		store.unload();
	}

	public static void touch()
	{
	}
}
