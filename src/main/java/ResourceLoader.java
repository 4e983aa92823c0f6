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

		int count = getSize(id);

		return new StringPool(stream, count);

	}

	static boolean[] flags;
	static byte[] modes;
	static short[] values;

	private static char sectionId;

	private static int offset;

	/**
	 * Skips an 8-byte header, then walks records made of a 4-byte size, a 4-byte tag and size + 4
	 * further bytes. Returns the size of the first record tagged 1347179589 and leaves offset at
	 * its data. Returns -1 if tag 1229278788 comes first. Running off the end throws EOFException.
	 */
	private static int findChunk(DataInputStream stream)
			throws IOException
	{
		stream.skipBytes(8);

		offset = 8;
		int chunkSize = -1;

		while (true)
		{
			int size = stream.readInt();
			int tag = stream.readInt();
			offset += 8;

			if (1347179589 == tag)
			{
				chunkSize = size;
				break;
			}

			if (1229278788 == tag)
				break;

			stream.skipBytes(size + 4);
			offset += size + 4;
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
	 * Exchanges data with the same number of bytes at the chunk's data, so a second call with the
	 * same array restores both. Null data or a missing chunk leaves both untouched.
	 */
	public static void swapChunkData(byte[] block, int offset, byte[] data)
	{
		if (data == null)
			return;

		DataInputStream stream = toStream(block, offset, block.length - offset);
		try
		{
			if (findChunk(stream) == -1)
				return;

			// ResourceLoader.offset is the static position set by findChunk. The parameter offset
			// shadows it.
			int dest = offset + ResourceLoader.offset;
			int i = 0;
			
			while (i < data.length)
			{
				byte tmp = block[dest];
				block[(dest++)] = data[i];
				data[(i++)] = tmp;
			}
		}
		catch (Exception e)
		{
		}
	}

	public static SpriteFrame[] loadFrameSet(int id, byte[] encodedImage)
	{
		DataInputStream stream = openStream(id);

		return decodeFrames(id, encodedImage, stream, null);
	}

	/**
	 * Any exception returns null. flags, modes and values are static scratch arrays reused by
	 * every call.
	 */
	private static SpriteFrame[] decodeFrames(int id, byte[] encodedImage, DataInputStream stream, DataInputStream iAux)
	{
		SpriteFrame[] frames = null;
		try
		{
			sectionId = ((char) (id & 0xFC00 | stream.readChar()));
			stream.readByte();

			// blockSize includes the two 2-byte flag words read next, hence the minus 4.
			int blockSize = stream.readShort();

			byte[] block = new byte[blockSize - 4];

			char flags1 = stream.readChar();
			char flags2 = stream.readChar();

			stream.readFully(block);

			if (flags == null)
			{
				ResourceLoader.touch();
				flags = new boolean[20];
				modes = new byte[10];
				values = new short[10];
			}

			int flagBit = 32768;
			for (int i = 0; i < 4; ++i)
			{
				flags[(16 + i)] = ((flags2 & flagBit) != 0);
				flagBit >>= 1;
			}

			// The top 4 bits of flags2 are flags 16 to 19. The low 12 bits give the frame count,
			// at most 4095.
			int frameCount = flags2 & 0xFFF;

			for (int i = 0; i < 16; ++i)
				flags[i] = ((flags1 >> i & 0x1) == 0);

			// Ten fields, in groups of 2, 4 and 4. An enabled group takes each field's width (1 or
			// 2 bytes) from flags[5] onward, in order. A disabled group uses none of those flags
			// and gives mode 0, meaning the field reads as 0.
			int fi = 5;
			int mI = 0;
			for (int t = 0; t < 3; ++t)
			{
				int count = t == 0 ? 2 : 4;

				for (int k = 0; k < count; ++k)
					modes[(mI++)] = (flags[t] ? (byte) (flags[(fi++)] ? 2 : 1) : 0);

			}

			ResourceLoader.touch();
			frames = new SpriteFrame[frameCount];

			for (int i = 0; i < frameCount; ++i)
				frames[i] = new SpriteFrame();

			SpriteFrame.assignAtlas(frames, sectionId, encodedImage, iAux);

			for (int i = 0; i < frameCount; ++i)
			{
				int offset = 0;
				for (int j = 0; j < values.length; ++j)
				{
					int value = 0;

					int bytesPerValue = modes[j] - 1;

					if (bytesPerValue >= 0)
					{
						// Each field is a column of frameCount entries. Example: with 3 frames of
						// 1-byte values starting at 0, frame 1 reads pos 1 and the next column
						// starts at 1 + 2 = 3.
						int pos = offset + (i << bytesPerValue);

						if (bytesPerValue == 0)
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

						offset = pos + ((frameCount - i) << bytesPerValue);
					}

					values[j] = (short) value;
				}

				frames[i].load(values);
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
		ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes, offset, length);
		DataInputStream stream = new DataInputStream(byteStream);

		return stream;
	}

	public static Image loadImage(int id, byte[] destBuffer)
	{
		return store.getImage(id, destBuffer);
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
