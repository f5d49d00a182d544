// Stand-in for a licensed expansion file download (the licence server stand-in refuses every check): lays placeholder main and patch files of the game's sizes.
package com.obvovel.stubs;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class ExpansionFiles {
	public static final int MAIN_VERSION = 3, PATCH_VERSION = 11;
	public static final long MAIN_SIZE = 205095864L, PATCH_SIZE = 20342809L;

	// One empty Ogg page (beginning and end of stream, correct page checksum)
	private static final byte[] OGG = { 79, 103, 103, 83, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 105, 113, 112, 56, 1, 0 };

	// Writes both files where Helpers.generateSaveFileName puts them, replacing what is there
	public static void lay(Context ctx) throws IOException {
		write(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, true, MAIN_VERSION)), MAIN_SIZE,
				new String[] { "main_exp/click.ogg", "main_exp/menu.ogg" }, new byte[][] { OGG, OGG });
		write(Helpers.generateSaveFileName(ctx, Helpers.getExpansionAPKFileName(ctx, false, PATCH_VERSION)), PATCH_SIZE,
				new String[] { "patch/" }, new byte[][] { new byte[0] });
	}

	// A zip of stored entries and a last stored entry "padding" of zeros sized so the file has exactly size bytes.
	// The zeros are skipped over, not written, so the file is sparse.
	private static void write(String path, long size, String[] names, byte[][] data) throws IOException {
		int n = names.length + 1;
		byte[][] nameBytes = new byte[n][];
		long[] offsets = new long[n], lengths = new long[n], crcs = new long[n];
		long fixed = 22;
		for (int i = 0; i < n; i++) {
			nameBytes[i] = (i < names.length ? names[i] : "padding").getBytes(StandardCharsets.UTF_8);
			fixed += 30 + 46 + 2 * nameBytes[i].length;
			if (i < names.length) {
				lengths[i] = data[i].length;
				fixed += lengths[i];
				crcs[i] = crc(data[i], data[i].length);
			}
		}
		lengths[n - 1] = size - fixed;
		crcs[n - 1] = crc(new byte[1 << 20], lengths[n - 1]);

		File file = new File(path);
		file.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.setLength(0);
			long p = 0;
			for (int i = 0; i < n; i++) {
				offsets[i] = p;
				f.seek(p);
				ByteBuffer b = header(30 + nameBytes[i].length, 0x04034b50);
				b.putShort((short) 10).putShort((short) 0).putShort((short) 0).putInt(0x00210000);
				b.putInt((int) crcs[i]).putInt((int) lengths[i]).putInt((int) lengths[i]);
				b.putShort((short) nameBytes[i].length).putShort((short) 0).put(nameBytes[i]);
				f.write(b.array());
				if (i < names.length)
					f.write(data[i]);
				p += 30 + nameBytes[i].length + lengths[i];
			}
			f.seek(p);
			long cdSize = 0;
			for (int i = 0; i < n; i++) {
				ByteBuffer b = header(46 + nameBytes[i].length, 0x02014b50);
				b.putShort((short) 20).putShort((short) 10).putShort((short) 0).putShort((short) 0).putInt(0x00210000);
				b.putInt((int) crcs[i]).putInt((int) lengths[i]).putInt((int) lengths[i]);
				b.putShort((short) nameBytes[i].length).putShort((short) 0).putShort((short) 0);
				b.putShort((short) 0).putShort((short) 0).putInt(0).putInt((int) offsets[i]).put(nameBytes[i]);
				f.write(b.array());
				cdSize += b.capacity();
			}
			ByteBuffer b = header(22, 0x06054b50);
			b.putShort((short) 0).putShort((short) 0).putShort((short) n).putShort((short) n);
			b.putInt((int) cdSize).putInt((int) p).putShort((short) 0);
			f.write(b.array());
		}
	}

	private static ByteBuffer header(int length, int signature) {
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(signature);
	}

	// CRC-32 of the first length bytes of buf repeated (buf of zeros for the padding)
	private static long crc(byte[] buf, long length) {
		CRC32 crc = new CRC32();
		for (long left = length; left > 0; left -= buf.length)
			crc.update(buf, 0, (int) Math.min(left, buf.length));
		return crc.getValue();
	}
}
