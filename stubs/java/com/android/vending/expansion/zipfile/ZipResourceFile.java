// Stand-in for the expansion zip library's ZipResourceFile (not served by Maven Central): lists a zip's entries and opens them, handing on to java.util.zip.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Indexes the zip by searching backward from the file's end for the end-of-central-directory
 * record, then walking the central directory to record each entry's method, CRC, lengths and local
 * header offset. getInputStream leaves reading to java.util.zip.ZipFile, while
 * getAssetFileDescriptor adds the local header's 30 fixed bytes and its name and extra lengths to
 * that offset, pointing a descriptor at a stored entry's raw bytes.
 */
public class ZipResourceFile {
	public static final class ZipEntryRO {
		private final String mZipFileName;
		public String mFileName;
		int mMethod;
		public long mCRC32;
		public long mCompressedLength;
		public long mUncompressedLength;
		long mLocalHeaderOffset;

		ZipEntryRO(String zipFileName) {
			mZipFileName = zipFileName;
		}

		public String getZipFileName() {
			return mZipFileName;
		}
	}

	private final String mZipFileName;
	private final ZipFile mZip;
	private final LinkedHashMap<String, ZipEntryRO> mEntries = new LinkedHashMap<String, ZipEntryRO>();

	public ZipResourceFile(String zipFileName) throws IOException {
		mZipFileName = zipFileName;
		mZip = new ZipFile(zipFileName);
		// The central directory is read here too, for the local header offsets java.util.zip keeps to itself
		try (RandomAccessFile f = new RandomAccessFile(zipFileName, "r")) {
			int tail = (int) Math.min(f.length(), 22 + 0xFFFF);
			ByteBuffer end = read(f, f.length() - tail, tail);
			int p = tail - 22;
			while (p >= 0 && end.getInt(p) != 0x06054b50)
				p--;
			if (p < 0)
				throw new ZipException("no end of central directory: " + zipFileName);
			int count = end.getShort(p + 10) & 0xFFFF;
			ByteBuffer cd = read(f, end.getInt(p + 16) & 0xFFFFFFFFL, end.getInt(p + 12));
			p = 0;
			for (int i = 0; i < count; i++) {
				if (cd.getInt(p) != 0x02014b50)
					throw new ZipException("bad central directory: " + zipFileName);
				ZipEntryRO e = new ZipEntryRO(zipFileName);
				e.mMethod = cd.getShort(p + 10) & 0xFFFF;
				e.mCRC32 = cd.getInt(p + 16) & 0xFFFFFFFFL;
				e.mCompressedLength = cd.getInt(p + 20) & 0xFFFFFFFFL;
				e.mUncompressedLength = cd.getInt(p + 24) & 0xFFFFFFFFL;
				int nameLength = cd.getShort(p + 28) & 0xFFFF;
				e.mLocalHeaderOffset = cd.getInt(p + 42) & 0xFFFFFFFFL;
				e.mFileName = new String(cd.array(), p + 46, nameLength, StandardCharsets.UTF_8);
				mEntries.put(e.mFileName, e);
				p += 46 + nameLength + (cd.getShort(p + 30) & 0xFFFF) + (cd.getShort(p + 32) & 0xFFFF);
			}
		}
	}

	private static ByteBuffer read(RandomAccessFile f, long offset, int length) throws IOException {
		byte[] b = new byte[length];
		f.seek(offset);
		f.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	public ZipEntryRO[] getAllEntries() {
		return mEntries.values().toArray(new ZipEntryRO[0]);
	}

	// The entry's bytes, inflated when deflated; null when there is no such entry
	public InputStream getInputStream(String assetPath) throws IOException {
		ZipEntry ze = mZip.getEntry(assetPath);
		return ze == null ? null : mZip.getInputStream(ze);
	}

	// The stored entry's bytes inside the zip file; null when there is no such entry or it is compressed
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
		ZipEntryRO e = mEntries.get(assetPath);
		if (e == null || e.mMethod != ZipEntry.STORED)
			return null;
		long dataOffset;
		try (RandomAccessFile f = new RandomAccessFile(mZipFileName, "r")) {
			ByteBuffer local = read(f, e.mLocalHeaderOffset, 30);
			if (local.getInt(0) != 0x04034b50)
				throw new ZipException("bad local header: " + assetPath);
			dataOffset = e.mLocalHeaderOffset + 30 + (local.getShort(26) & 0xFFFF) + (local.getShort(28) & 0xFFFF);
		}
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File(mZipFileName), ParcelFileDescriptor.MODE_READ_ONLY);
		return new AssetFileDescriptor(pfd, dataOffset, e.mUncompressedLength);
	}
}
