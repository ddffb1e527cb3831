package com.adobe.ucf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * An UCFOutputStream object is used to write an UCF package.
 *
 * The objects adds files to the package and writes the footer.
 *
 */

public class UCFOutputStream
{
	/**
	 * Little-endian writer for ZIP fields. Call reset before building each record, because the
	 * buffer is shared.
	 */
	public static class LittleEndianOutputStream
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		/**
		 * Only the low 32 bits are written, least significant byte first: 0x04034B50 becomes 50 4B
		 * 03 04.
		 */
		public void writeLong(long l) {
			os.write((byte) l);
			os.write((byte) (l >> 8));
			os.write((byte) (l >> 16));
			os.write((byte) (l >> 24));
		}

		/**
		 * Only the low 16 bits are written.
		 */
		public void writeShort(int s) {
			os.write((byte) s);
			os.write((byte) (s >> 8));
		}

		public void writeString(String s) throws IOException {
			byte[] utf8bytes = s.getBytes("UTF-8");
			os.write(utf8bytes);
		}

		public void writeBuffer(byte[] data) throws IOException {
			os.write(data);
		}

		public void writeBuffer(byte[] data, int offset, int length) {
			os.write(data, offset, length);
		}

		public void writeByte(int data) {
			os.write(data);
		}

		public byte[] getBytes() {
			return os.toByteArray();
		}

		public void reset()
		{
			os.reset();
		}

	}

	/**
	 * The record kept for each entry until close writes the central directory.
	 */
	public static class FileRecord
	{
		public FileRecord(Date date)
		{
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			// DOS time keeps seconds at 2-second steps: 14:30:45 gives (14<<11)|(30<<5)|(45>>1) =
			// 28672+960+22 = 29654.
			lastModifiedTime = (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) >> 1);
			// Calendar.MONTH is zero-based, hence +1. The year is stored as an offset from 1980 in
			// 7 bits: offset 10, month index 2, day 15 gives (10<<9)|(3<<5)|15 = 5231.
			lastModifiedDate = ((c.get(Calendar.YEAR) - 1980) << 9) | ((c.get(Calendar.MONTH) + 1) << 5) | c.get(Calendar.DATE);
			lastModifiedUnixTime = date.getTime() / 1000;
		}

		public FileRecord(FileRecord original)
		{
			this.path = original.path;
			this.lfhOffset = original.lfhOffset;
			this.lastModifiedDate = original.lastModifiedDate;
			this.lastModifiedTime = original.lastModifiedTime;
			this.lastModifiedUnixTime = original.lastModifiedUnixTime;
			this.crc32 = original.crc32;
			this.size = original.size;
			this.compressedSize = original.compressedSize;
			this.permissions = original.permissions;
			this.absolute = original.absolute;
		}

		public String path;
		public long lfhOffset;
		public int lastModifiedDate;
		public int lastModifiedTime;
		public long lastModifiedUnixTime;
		public long crc32;
		public long size;
		public long compressedSize;
		public long permissions = DEFAULT_FILE_PERMISSONS;
		public boolean absolute = false;
	}

	protected static long LOCAL_FILE_HEADER_MAGIC = 0x04034B50L;
	protected static long CENTRAL_DIRECTORY_HEADER_MAGIC = 0x02014B50L;
	protected static long DEFAULT_FILE_PERMISSONS = -2119958528L;
	protected static long EXECUTABLE_FILE_PERMISSIONS = -2115174400L;
	protected static long SYMLINK_FILE_PERMISSIONS = -1577254912L;
	protected static long FOLDER_FILE_PERMISSIONS = 1106051072L;

	public UCFOutputStream()
	{
		os = new LittleEndianOutputStream();
	}

	/**
	 * sets the location of the UCF file.
	 *
	 * @trhows FileNotFoundException if file nor writable
	 *
	 */
	public void setOutput(File output) throws FileNotFoundException
	{
		outputDir = output.getParentFile();
		if (raf != null)
		{
			throw new IllegalStateException("output already set");
		}

		raf = new RandomAccessFile(output, "rw");
	}

	/**
	 * Sets the private key to be used to create a signature
	 * for the package.
	 *
	 * @trhows IllegalStateException if private key is already set
	 *
	 */
	public void setPrivateKey(PrivateKey key)
	{
		// File digests are collected while files are added, so the key must be set before the
		// first file.
		if (files.size() > 0)
			throw new IllegalStateException("files already added");

		if (codeSigner != null)
			throw new IllegalStateException("private key already set");

		codeSigner = getCodeSigner();
		codeSigner.setPrivateKey(key);
	}

	protected CodeSigner getCodeSigner()
	{
		return new UCFSigner();
	}

	/**
	 * If code signer is enabled indicates that an old style, second timestamp
	 * in signature should be included.
 	 *
	 * @throws IllegalStateException if private key isn't set.
	 */
	public void setAlsoIncludeOldStyleTimestamp()
	{
		if (codeSigner == null)
		 	throw new IllegalStateException("private key not set");
		 codeSigner.setTimestampUriFlags(CodeSigner.FLAG_TIMESTAMP_URI_PACKAGE_VALUE | CodeSigner.FLAG_TIMESTAMP_URI_SIGNATURE_VALUE);
	}

	/**
	 * Sets the certificate chain to be used for the signature.  This must
	 * be set before a signature can be generated.
	 *
	 * @param certchain the certificate chain
	 * @throws IllegalStateException if set before private key
	 * @throws CertificateException if there is a problem with the cert chain
	 */
	public void setCertificateChain(Certificate[] certchain) throws CertificateException
	{
		if (codeSigner == null)
		{
			throw new IllegalStateException("private key not yet set");
		}
		codeSigner.setCertificateChain(certchain);
	}

	/**
	 * Sets the signer certificate to be used for the signature.  This must
	 * be set before a signature can be generated.
	 *
	 * @param cert the signing certificate
	 * @throws IllegalStateException if set before private key
	 * @throws CertificateException if there is a problem with the cert
	 */
	public void setSignerCertificate(Certificate cert) throws CertificateException
	{
		if (codeSigner == null)
		{
			throw new IllegalStateException("private key not yet set");
		}
		codeSigner.setSignerCertificate(cert);
	}

	/**
	 * Sets the URL of the timestamping service, this must be set to use a timestamping service.
	 *
	 * @param url
	 */
	public void setTimestampURL(String url) {
		if (codeSigner == null)
		{
			throw new IllegalStateException("private key not yet set");
		}
		codeSigner.setTimestampURL(url);
	}

	public void addMimeTypeFile(String mimeType, boolean addToSignature) throws IOException
	{
		// The mimetype entry is stored uncompressed, as UCF expects. Add it before other files so
		// it becomes the first entry.
		addData(mimeType.getBytes("UTF-8"), "mimetype", new Date(), addToSignature, false);
	}

	/**
	 * Adds a file to the UCF package.
	 *
	 * @param file
	 *            the file
	 * @param path
	 *            the path in the UCF package
	 * @param addToSignature
	 *            true to include file in signature manifest
	 *
	 * @trhows IOException if anything goes wrong
	 */
	public void addFile(File file, String path, boolean addToSignature) throws IOException {
		addFile(file, path, addToSignature, determineFilePermissions(file));
	}

	/**
	 * Determines the permission to store for this file
	 * so on unzipping the correct permission would be restored
	 * Right now it is only used for identifying symlinks and executables
	 *
	 * override this method to provide other permission
	 *
	 * @param file the file (or symlink) to parse permission stats from
	 * @return the permissions for the file.
	 */
	protected long determineFilePermissions(File file) {
		return Utils.isFileSymLink(file) ? SYMLINK_FILE_PERMISSIONS : (Utils.isFileExecutable(file) ? EXECUTABLE_FILE_PERMISSIONS : DEFAULT_FILE_PERMISSONS );
	}

	public void addFile(File file, String path, boolean addToSignature, long permissions) throws IOException
	{
		FileRecord record = new FileRecord(new Date(file.lastModified()));
		record.path = path;
		record.permissions = permissions;

		if (permissions == SYMLINK_FILE_PERMISSIONS) {
			String pointedToLocation = Utils.getSymlinkPointsTo(file);

			// A symlink is stored as its target path, uncompressed.
			addFile(record, new ByteArrayInputStream(pointedToLocation.getBytes()), addToSignature, false);

		} else {

			addFile(record, new FileInputStream(file), addToSignature, true);
		}
	}

	/**
	 * Add a string to the package bundle
	 *
	 * @param string string content
	 * @param encoding the character encoding of the given string
	 * @param path  path in zipped file
	 * @param date file timestamp
	 * @param addToSignature whether file should be digitally signed
	 *
	 * @trhows IOException if anything goes wrong
	 */
	public void addString(String string, String encoding, String path, Date date, boolean addToSignature) throws IOException
	{
		byte[] data = string.getBytes(encoding);
		addData(data, path, date, addToSignature, true);
	}

	/**
	 * Add a data file to the package bundle
	 *
	 * @param data  byte[] of content
	 * @param path  path of stored
	 * @param date file timestamp
	 * @param addToSignature whether file should be digitally signed
	 * @param compress true if should compress  (true for all but mimetype)
	 *
	 * @trhows IOException if anything goes wrong
	 */
	public void addData(byte[] data, String path, Date date, boolean addToSignature, boolean compress) throws IOException
	{
		FileRecord record = new FileRecord(date);
		record.path = path;
		record.permissions = DEFAULT_FILE_PERMISSONS;
		addFile(record, new ByteArrayInputStream(data), addToSignature, compress);
	}

	/**
	 * finishes signing of the UCF package.
	 *
	 * @throws GeneralSecurityException
	 * @trhows IOException if anything goes wrong
	 */
	public void finalizeSig() throws IOException, GeneralSecurityException
	{
		if (codeSigner != null)
		{
			try {
				codeSigner.sign();
			} catch (Exception e) {
				throw new IOException("Unable to create signature.");
			}

			byte[] rdo = codeSigner.getSignatureXML().getBytes("UTF-8");
			FileRecord record = new FileRecord(new Date());
			record.path = getSignaturesPath();
			record.permissions = DEFAULT_FILE_PERMISSONS;
			// The signature entry is added with addToSignature false, so it never lists its own
			// digest. Call this before close so the entry reaches the central directory.
			addFile(record, new ByteArrayInputStream(rdo), false, true);
		}
	}

	/**
	 * finishes signing of the framework package.
	 *
	 * @throws GeneralSecurityException
	 * @trhows IOException if anything goes wrong
	 */
	public void finalizeFrameworkSig(String path, File file) throws IOException, GeneralSecurityException
	{
		if (codeSigner != null)
		{
			try {
				codeSigner.sign();
			} catch (Exception e) {
				throw new IOException("Unable to create signature.");
			}

			byte[] rdo = codeSigner.getFrameworkSignatureXML().getBytes("UTF-8");
			FileRecord record = new FileRecord(new Date());
			String[] pathSegments = path.split("/");
			// Needs at least two path segments: "a/b/c" gives "a/b/META-INF/signatures.xml". Fewer
			// segments throw ArrayIndexOutOfBoundsException.
			record.path = pathSegments[0] + "/" + pathSegments[1] + "/" + getSignaturesPath();
			record.permissions = DEFAULT_FILE_PERMISSONS;
			addFile(record, new ByteArrayInputStream(rdo), true, true);
		}
	}

	/* currently a no-op */
	public void setFrameworkIdentifier(String frameworkIdentifier) {}

	protected String getSignaturesPath()
	{
		return "META-INF/signatures.xml";
	}

	/**
	 *
	 * Writes the footer to the UCF package and releases it resources.
	 *
	 * @trhows IOException if anything goes wrong
	 */
	public void close() throws IOException
	{
		if (raf != null)
		{
			// The central directory starts where the last entry ended.
			long cdOffset = raf.getFilePointer();

			for(Iterator<FileRecord> i = files.iterator(); i.hasNext();)
			{
				FileRecord r = i.next();
				byte[] cdr = getCentralDirectoryRecord(r);
				raf.write(cdr);
			}

			long cdSize = raf.getFilePointer() - cdOffset;
			// write end of central directory record
			os.reset();
			os.writeLong(0x06054b50);
			os.writeShort(0);
			os.writeShort(0);
			// Entry counts are 16-bit fields, so only the low 16 bits of the count are kept.
			os.writeShort(files.size());
			os.writeShort(files.size());
			os.writeLong(cdSize);
			os.writeLong(cdOffset);
			os.writeShort(0);
			byte[] eocdr = os.getBytes();
			raf.write(eocdr);

			// Runs after the end record is written but while the file is still open.
			beforeClose();

			raf.close();
			raf = null;
		}
	}

	protected void beforeClose() throws IOException
	{
	}

	/**
	 * This method can be overridden to read in the bytes
	 * being added to the archive.  This is called by addFile();
	 *
	 * @param path
	 *	The path of the file bytes are being read in from
	 * @param bytes
	 *	The bytes read in from the file.
	 * @param numBytes
	 *	The number of bytes read in from the file.
	 */
	protected void processBytes(String path, byte[] bytes, int numBytes)
	{

	}

	protected void addFile(FileRecord record, InputStream data, boolean addToSignature, boolean compress) throws IOException
	{
		if (raf == null)
		{
			throw new IllegalStateException("output not yet set");
		}
		// ZIP entries hold raw deflate data, so the Deflater and the Inflater below must both use
		// nowrap mode, or the stored bytes would not match the method field.
		final boolean NO_ZLIB_HEADER = true;

		// write file data to temp file
		File tempFile = File.createTempFile("ucf", null);
		tempFile.deleteOnExit();
		OutputStream tempOutput = new FileOutputStream(tempFile);
		if (compress) {
			tempOutput = new DeflaterOutputStream(tempOutput, new Deflater(Deflater.BEST_COMPRESSION, NO_ZLIB_HEADER));
		}
		crc.reset();
		long dataSize = 0;
		byte[] b = new byte[4096];
		int N;
		while((N = data.read(b)) != -1)
		{
			dataSize += N;
			crc.update(b, 0, N);
			tempOutput.write(b, 0, N);
			if (codeSigner != null && addToSignature)
			{
				codeSigner.updateFileDigest(b, 0, N);
			}
			// Subclasses see the uncompressed bytes, in 4096-byte chunks at most.
			processBytes(record.path, b, N);
		}
		data.close();
		tempOutput.close();
		// The offset is taken before the header is written, so the central directory points at the
		// header, not at the data.
		record.lfhOffset = raf.getFilePointer();
		// The CRC always covers the uncompressed bytes, even when the entry is deflated.
		record.crc32 = crc.getValue();
		// fix up the size
		record.compressedSize = dataSize;
		record.size = dataSize;

		// copy temp file contents into UCF archive
		InputStream tempInput = new FileInputStream(tempFile);
		if (compress) {
			long compressedSize = tempFile.length();
			// Compression is kept only when it saves space. The method field is chosen later by
			// compressedSize != size, so these two values must stay equal for stored entries.
			if (compressedSize < record.size) {
				record.compressedSize = compressedSize;
			} else {
				// Deflating did not help, so the temp file is inflated back and the original bytes
				// are stored uncompressed.
				tempInput = new InflaterInputStream(tempInput, new Inflater(NO_ZLIB_HEADER));
			}
		}
		byte[] lfh = getLocalFileHeader(record);
		raf.write(lfh);
		int tempN;
		while(true) {
			tempN = -1;
			// An EOFException from the inflater is treated as the end of the data.
			try {
				tempN = tempInput.read(b);
			} catch(EOFException e) {
				// interpret EOFException as end of stream
				tempN = -1;
			}
			if (tempN == -1) {
				break;
			}
			raf.write(b, 0, tempN);
		}
		tempInput.close();
		tempFile.delete();

		if (codeSigner != null && addToSignature)
		{
			byte[] digest = codeSigner.finalizeFileDigest();
			codeSigner.addFileDigestToManifest(digest, record.path);
		}
		files.add(record);
	}

	protected byte[] getLocalFileHeader(FileRecord r) throws IOException
	{
		os.reset();
		os.writeLong(LOCAL_FILE_HEADER_MAGIC);
		writeCommonHeaderBlock(r);

		// Field order follows the local header layout: name length comes from the common block,
		// then extra length, name and extra data.
		os.writeShort(getLFExtraFieldLength(r));
		os.writeString(getZipPath(r));
		writeLFExtraField(r);
		return os.getBytes();
	}

	protected byte[] getCentralDirectoryRecord(FileRecord r) throws IOException
	{
		os.reset();
		os.writeLong(CENTRAL_DIRECTORY_HEADER_MAGIC);
		os.writeShort(versionMadeBy(r));
		writeCommonHeaderBlock(r);

		os.writeShort(getCDExtraFieldLength());
		os.writeShort(0); // comment length
		os.writeShort(0); // disk number start
		os.writeShort(1); // file attributes
		// Permissions are written as 32 bits, so negative constants supply the high bits of the
		// external attributes.
		os.writeLong(r.permissions);
		os.writeLong(r.lfhOffset);

		os.writeString(getZipPath(r));
		writeCDExtraField(r);
		return os.getBytes();
	}

	protected void writeCommonHeaderBlock(FileRecord r) throws IOException
	{
		final int NO_COMPRESSION = 0;
		final int DEFLATE = 8;
		os.writeShort(versionNeededToExtract(r));
		os.writeShort(0);
		// Deflate is written only when the kept data is smaller than the original.
		os.writeShort((r.compressedSize != r.size) ? DEFLATE : NO_COMPRESSION);
		os.writeShort(r.lastModifiedTime);
		os.writeShort(r.lastModifiedDate);
		os.writeLong(r.crc32);
		os.writeLong(r.compressedSize);
		os.writeLong(r.size);
		// The name length is computed from the same UTF-8 bytes that writeString emits, so the two
		// must keep the same encoding.
		byte[] utf8name = getZipPath(r).getBytes("UTF-8");
		os.writeShort(utf8name.length);
	}

	protected String getZipPath(FileRecord record)
	{
		return (record.path);
	}

	protected short versionMadeBy(FileRecord r)
	{
		// High byte 3 marks a Unix host, so readers take the external attributes as a Unix mode.
		// Low byte 0x17 is spec version 2.3.
		return 0x317;
	}

	protected short versionNeededToExtract(FileRecord r)
	{
		// 0x0a means version 1.0 for entries without deflate, and 0x14 means 2.0.
		if (r.permissions == FOLDER_FILE_PERMISSIONS || r.permissions == SYMLINK_FILE_PERMISSIONS) return 0x0a;
		return 0x14;
	}

	protected short getLFExtraFieldLength(FileRecord r)
	{
		// Must equal the bytes written by writeLFExtraField: timestamp block 4+9 = 13 plus uid/gid
		// block 4+4 = 8, which makes 21. Override both together.
		return 9 + 12;
	}

	protected void writeLFExtraField(FileRecord r) throws IOException
	{
		// extended timestamp
		os.writeShort(0x5455); // id
		os.writeShort(9); // data size
		os.writeByte(3); // flags: mod time & ac time, no create time
		os.writeLong(r.lastModifiedUnixTime); // mod time
		os.writeLong(r.lastModifiedUnixTime); // ac time

		// unix uid/gid
		os.writeShort(0x7855); // id
		os.writeShort(4); // data size
		os.writeShort(203); // uid
		os.writeShort(0); // gid
	}

	protected short getCDExtraFieldLength()
	{
		// Must equal the bytes written by writeCDExtraField: timestamp block 4+5 plus an empty
		// uid/gid block header of 4, which makes 13.
		return 9 + 4;
	}

	protected void writeCDExtraField(FileRecord r) throws IOException
	{
		// extended timestamp
		os.writeShort(0x5455); // id
		// The central copy holds only the modification time, so its size is 5 even though the
		// flags still say 3.
		os.writeShort(5); // data size
		os.writeByte(3); // flags: mod time & ac time, no create time
		os.writeLong(r.lastModifiedUnixTime); // mod time

		// unix uid/gid
		os.writeShort(0x7855); // id
		os.writeShort(0); // data size
	}

	protected File outputDir = null;
	protected RandomAccessFile raf = null;
	protected LittleEndianOutputStream os = null;
	/**
	 * Shared across calls, so addFile must not run concurrently.
	 */
	protected CRC32 crc = new CRC32();
	protected List<FileRecord> files = new ArrayList<FileRecord>();
	protected CodeSigner codeSigner = null;
}
