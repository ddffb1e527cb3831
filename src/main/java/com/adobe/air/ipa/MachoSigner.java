/*
 * Embeds a code signature into a Mach-O binary in place. It reads the header and load commands,
 * then builds an entitlements blob, an empty requirements blob, a CodeDirectory of SHA-1 hashes
 * and a CMS signature over that directory. It writes them as one signature superblob at the
 * 16-byte-aligned end of the file, and when no signature exists it also grows __LINKEDIT and
 * appends a code-signature load command. Callers supply the key, certificate, chain, identifiers,
 * resource hashes and entitlements through setters. Then prepareToSign or prepareToSignFramework
 * checks them, merges the bundled chain and reads the team identifier, and sign(File, int) writes
 * the result. An application identifier, when set, takes precedence over the framework identifier,
 * hashes and entitlements.
 */
package com.adobe.air.ipa;

import com.adobe.air.Plist;
import com.adobe.ucf.ISigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/**
 * Signer for Mach-O files: the signature goes into the file passed to sign, so timestamping and
 * separate-output setters throw.
 */
public class MachoSigner implements ISigner
{

	private static final String SHA1_WITH_RSA    = "SHA1withRSA";
	private static final String SHA1             = "SHA1";
	/**
	 * Size of each code page hashed into the CodeDirectory (whose page-size field holds its log2,
	 * 12), and the unit the __LINKEDIT vmsize is rounded up to.
	 */
	private static final int    PAGE_SIZE        = 4096;
	/**
	 * Classpath resource of PEM certificates; loadCertificateChain merges them into signingChain
	 * on every prepare call.
	 */
	private static final String CHAIN_RESOURCE_PATH = "com/adobe/air/ipa/AppleChain.pem";
	/**
	 * Entitlement key added when the plist lacks it; its value is true unless the signing
	 * certificate is a distribution one.
	 */
	private static final String GET_TASK_ENTITLEMENT = "get-task-allow";
	
	/**
	 * Set after a successful prepare call, so loadCertificatesDetails runs once and sign skips
	 * prepareToSign.
	 */
	private boolean ready = false;
	
	private String applicationIdentifier = null;
	private String frameworkIdentifier = null;
	private PrivateKey signingKey  = null;
	private Certificate signingCert = null;
	/**
	 * Certificates embedded in the CMS signature; loadCertificatesDetails requires one whose
	 * subject equals the signing certificate's issuer.
	 */
	private List<Certificate> signingChain = new ArrayList<Certificate>();
	/**
	 * Value of the OU in the signing certificate's subject; stays null until
	 * loadCertificatesDetails runs, and newCodeDirectoryBlob throws while it is null.
	 */
	private String teamIdentifier = null;
	
	
	/**
	 * Written unchanged into the Info.plist special slot of the CodeDirectory, which reserves 20
	 * bytes for each hash.
	 */
	private byte[] hashInfoPlist    = null;
	private byte[] hashCodeResources    = null;
	
	
	/**
	 * Framework counterparts of the hashes above, used only when no application identifier is set.
	 */
	private byte[] hashFrameworkInfoPlist    = null;
	private byte[] hashFrameworkCodeResources    = null;
	
	
	/**
	 * Entitlements for an application; when both plists are set this one wins.
	 */
	private EntitlementsPlist entitlementsPlist = null;
	
	private EntitlementsPlist frameworkEntitlementsPlist = null;
	

	
	/**
	 * Instances are configured through the setters rather than constructor arguments.
	 */
	protected MachoSigner() {
		
	}


	/**
	 * Opens the file read-write and signs it in place; the finally block closes it even when
	 * signing throws. archType 64 selects the 64-bit layout, any other value the 32-bit one.
	 */
	public void sign(File unsignedMacho , int archType) throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException
	{
		RandomAccessFile raFile = null;
		try {
			raFile = new RandomAccessFile(unsignedMacho, "rw");
			sign(raFile,archType);
		}
		finally {
			if (raFile!=null) {
				raFile.close();
			}
			raFile = null;
		}
	}


	public void loadCertificatesDetails() throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException {
		
		//Valid checks
		try {
			((X509Certificate)signingCert).checkValidity(new Date()); // checks sign certificate validity
		} catch (CertificateExpiredException e) {
			// Rewords the validity label in the exception text; if the label is absent,
			// String.replace leaves the message unchanged.
			String betterMessage = e.getMessage().replace("NotAfter:", "Your certificate expired on");
			throw new CertificateExpiredException(betterMessage);
		}
		catch (CertificateNotYetValidException e) {
			String betterMessage = e.getMessage().replace("NotBefore:", "Your certificate is not valid until");
			throw new CertificateNotYetValidException(betterMessage);
		}
		
		X500Principal issuerX500 = ((X509Certificate)signingCert).getIssuerX500Principal();       /* Signing Certificate Issuer */
		
		//Extract Team Identifier from signing certificate
		String dn =  ((X509Certificate)signingCert).getSubjectX500Principal().getName(); /* Signed certificate contains Team Identifier */
		LdapName ldapDN;
		
		try {
			// Each OU component overwrites teamIdentifier, so with several the last in getRdns
			// order wins; with none it stays null and the CodeDirectory build later fails.
			ldapDN = new LdapName(dn);
			for(Rdn rdn: ldapDN.getRdns()) {
				if (rdn.getType().equals("OU"))
					teamIdentifier = rdn.getValue().toString();
			}
		} catch (InvalidNameException e) {
			throw new CertificateException("Missing Team identifier");

		}
		
		boolean foundIssuer = false;
		// Only subject names are compared: the chain needs some certificate whose subject equals
		// the signing certificate's issuer.
		for(Certificate maybeIssuer: signingChain) {
			X500Principal nameX500 = ((X509Certificate)maybeIssuer).getSubjectX500Principal(); // check subject name of each certificate in chain

			if (issuerX500.equals(nameX500)) {
				foundIssuer = true;
				break;
			}
		}
		
		if(!foundIssuer)
			throw new CertificateException("The signing certficate is not from the expected issuer");
	}
	
	/**
	 * Framework variant of prepareToSign: a dylib may lack a CodeResources hash, which later
	 * becomes a zeroed slot. Call it before sign, because otherwise sign runs prepareToSign, which
	 * demands an application identifier.
	 */
	public void prepareToSignFramework(boolean isDylib) throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException
	{
		// The chain is merged first so the empty-chain check also counts the bundled certificates.
		loadCertificateChain();
		
		if(frameworkIdentifier == null)
			throw new IllegalStateException("Missing Framework identifier");
		
		if (frameworkEntitlementsPlist == null)
			throw new IllegalStateException("Missing entitlements");
		
		if (!isDylib && hashFrameworkCodeResources == null)
			throw new IllegalStateException("Missing hash for Framework CodeResources");
		
		if (hashFrameworkInfoPlist == null)
			throw new IllegalStateException("Missing hash for Framework Info.plist");
		
		if (signingCert == null)
			throw new IllegalStateException("Missing signing certificate");
		
		if (signingKey == null)
			throw new IllegalStateException("Missing signing private key");
		
		if (signingChain.size() == 0)
			throw new IllegalStateException("Empty certificate chain");
		
		//assumes X509
		if (!(signingCert instanceof X509Certificate))
			throw new CertificateException("Only X509Certificates are supported");
		
		// The ready flag keeps the validity, team identifier and issuer checks from running on
		// every prepare call.
		if (!ready)
			loadCertificatesDetails();
		
		ready = true;
	}
	
	
	/**
	 * Checks that every input an application signature needs is present, failing with
	 * IllegalStateException on the first missing one.
	 */
	public void prepareToSign() throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException
	{

		loadCertificateChain();
		
		
		if (applicationIdentifier == null)
			throw new IllegalStateException("Missing application identifier");
		
		if (entitlementsPlist == null)
			throw new IllegalStateException("Missing entitlements");
		
		if (hashCodeResources == null)
			throw new IllegalStateException("Missing hash for CodeResources");
		
		if (hashInfoPlist == null)
			throw new IllegalStateException("Missing hash for Info.plist");
		
		if (signingCert == null)
			throw new IllegalStateException("Missing signing certificate");
		
		if (signingKey == null)
			throw new IllegalStateException("Missing signing private key");
		
		if (signingChain.size() == 0)
			throw new IllegalStateException("Empty certificate chain");

		//assumes X509
		if (!(signingCert instanceof X509Certificate))
			throw new CertificateException("Only X509Certificates are supported");
		
		if (!ready)
			loadCertificatesDetails();
		
		ready = true;
	}

	
	/**
	 * Runs in three phases: scan the load commands, build the blobs to learn the signature size,
	 * then patch the header if needed and write the superblob. Every header field is read and
	 * written little-endian.
	 */
	private void sign(RandomAccessFile macho,int archType) throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException
	{
		if (!ready)
			prepareToSign();

		// The first four header bytes must match the magic for the chosen width, or the file is
		// rejected before anything is written.
		int MACH_MAGIC = 0;
		if(archType == 64) {
			MACH_MAGIC = 0xfeedfacf;
		}
		else {
			MACH_MAGIC = 0xfeedface;		
		}

		if (readIntLE(macho) != MACH_MAGIC)
			throw new IOException("not a MachO binary");

		//
		// Phase 1: Read the layout of the Mach-O binary, making note of where
		// the __LINKEDIT segment and the signature section fall.
		//

		// Find the old end of the file (around here we'll add our signature),
		// rounded up to a convenient 16-byte boundary.

		int oldEndOfLinkEditSegment = (int) macho.length();
		// Rounds the file length up to 16 bytes, e.g. 100003 becomes 100016; an existing signature
		// command replaces this value below.
		int startOfCodeSignature = (oldEndOfLinkEditSegment + 15) / 16 * 16;

		// Read the particulars of the Mach-O

		final long OFFSET_TO_NCMDS_FIELD = 16;
		// ncmds follows magic, cputype, cpusubtype and filetype, each 4 bytes.
		macho.seek(OFFSET_TO_NCMDS_FIELD);
		int numLoadCommands = readIntLE(macho);


		// Load commands start right after the header, 32 bytes for 64-bit and 28 for 32-bit; the
		// segment command type also differs between the layouts.
		int MACH_HEADER_SIZE = 32;
		int LC_SEGMENT = 0x19;
		if(archType == 64) {
			MACH_HEADER_SIZE = 32;
			LC_SEGMENT = 0x19;
		}
		else {
			MACH_HEADER_SIZE = 28;
			LC_SEGMENT = 0x1;
		}
		int linkEditSegmentCommandOffset = 0;
		int LC_CODE_SIGNATURE = 0x1d;
		int oldSigSize = 0;
		boolean hasSignature = false;

		macho.seek(MACH_HEADER_SIZE);
		// Each command begins with its type and total size. Seeking to currentOffset + commandSize
		// skips whatever was not read, so other command kinds need no parsing.
		for (int commandIdx = 0; commandIdx < numLoadCommands; ++commandIdx) {
			int currentOffset = (int) macho.getFilePointer();
			int commandType = readIntLE(macho);
			int commandSize = readIntLE(macho);

			if (commandType == LC_SEGMENT) {
				// Segment names are 16 NUL-padded bytes, so the match is exact on all 16.
				byte[] LINKEDIT_SEGMENT_NAME = new byte[] { '_', '_', 'L', 'I', 'N', 'K', 'E', 'D', 'I', 'T', 0, 0, 0, 0, 0, 0 };
				byte[] segmentName = new byte[16];
				macho.read(segmentName);
				if (Arrays.equals(segmentName, LINKEDIT_SEGMENT_NAME)) {
					linkEditSegmentCommandOffset = currentOffset;
				}
			} else if (commandType == LC_CODE_SIGNATURE) {
				// Reusing the old data offset makes the new signature overwrite the old one in
				// place; the old size later caps the new one.
				startOfCodeSignature = readIntLE(macho);
				oldSigSize = readIntLE(macho);
				hasSignature = true;
			}

			macho.seek(currentOffset + commandSize);
		}

		
		//Check cert type
		boolean isDistributionCert = new X500Name(((X509Certificate) signingCert).getSubjectX500Principal()
				.getName()).getCommonName().startsWith("iPhone Distribution:");

		//
		// Phase 2: Generate the __LINKEDIT segment payload
		//
		final byte[] entitlementBlob = newEntitlementBlob(isDistributionCert);
		// The blobs are built before any header change because their sizes decide the superblob
		// layout.
		final byte[] requirementsBlob = newRequirementsBlob();
		
		// We need to provide the size beforehand, so build a fake version and get the size from that.
		byte[] tempCodeDirectoryBlob = null;
		// The framework identifier is used only without an application identifier; if both are
		// set, the second call below overrides the first.
		if(frameworkIdentifier != null && applicationIdentifier == null) {
			tempCodeDirectoryBlob = newCodeDirectoryBlob(macho, startOfCodeSignature, frameworkIdentifier, entitlementBlob, requirementsBlob,true);	
		}
		if(applicationIdentifier != null) {
			tempCodeDirectoryBlob = newCodeDirectoryBlob(macho, startOfCodeSignature, applicationIdentifier, entitlementBlob, requirementsBlob,false);
		}

		// This provisional CMS blob only supplies a length for signatureLength.
		byte[] tempCMSBlob = newCMSBlob(tempCodeDirectoryBlob);

		// Create the metablob
		int signatureHeaderLength = 12;
		// The superblob header is magic, length and count (12 bytes), followed by four index
		// entries of type and offset, 8 bytes each. So the CodeDirectory starts at byte 44.
		int slotIndexLength = 8 * 4;
		int codeDirectoryOffset = signatureHeaderLength + slotIndexLength;
		int requirementsOffset = signatureHeaderLength + slotIndexLength + tempCodeDirectoryBlob.length;
		int entitlementsOffset = signatureHeaderLength + slotIndexLength + tempCodeDirectoryBlob.length + requirementsBlob.length;
		int cmsSignatureOffset = signatureHeaderLength + slotIndexLength + tempCodeDirectoryBlob.length + requirementsBlob.length + entitlementBlob.length;

		// Total superblob size rounded up to 16; zero padding written at the end fills the gap.
		int signatureLength = (signatureHeaderLength + slotIndexLength + tempCodeDirectoryBlob.length + requirementsBlob.length + entitlementBlob.length + tempCMSBlob.length + 15) / 16 * 16;

		//
		// Phase 3: Ensure there's capacity for the binary
		//

		// Check we're not replacing a shorter signature with a longer one.

		if (hasSignature && signatureLength > oldSigSize)
			throw new IOException("Can't replace shorter signature (" + oldSigSize + " bytes) with longer one (" + signatureLength + " bytes)");

		// Offset 0 means no __LINKEDIT was seen, since the header always occupies the start of the
		// file.
		if (linkEditSegmentCommandOffset == 0)
			throw new IOException("no __LINKEDIT command");

		// Only a file without a signature needs its layout changed; a resigned file keeps its
		// existing command and sizes.
		if (!hasSignature) {
			int vmSizeOffset = 0;
			int fileSizeOffset = 0;
			if(archType == 64) {
				// These are the vmsize and filesize fields inside the segment command: bytes 32
				// and 48 in the 64-bit form, 28 and 36 in the 32-bit form. Only the low 32 bits
				// are rewritten.
				vmSizeOffset = linkEditSegmentCommandOffset + 12 + 16+4;
				fileSizeOffset = linkEditSegmentCommandOffset + 20 + 16+12;
			}
			else {
				vmSizeOffset = linkEditSegmentCommandOffset + 12 + 16;
				fileSizeOffset = linkEditSegmentCommandOffset + 20 + 16;
			}

			macho.seek(fileSizeOffset);
			int oldLinkEditSegmentSize = readIntLE(macho);
			// Example: filesize 5000 rounds to 5008; plus a 2000-byte signature gives 7008, and
			// vmsize rounds that up to 8192.
			int newLinkEditSegmentSize = (oldLinkEditSegmentSize + 15) / 16 * 16 + signatureLength;
			int vmsize = (newLinkEditSegmentSize + PAGE_SIZE - 1) / PAGE_SIZE * PAGE_SIZE;

			macho.seek(fileSizeOffset);
			writeIntLE(macho, newLinkEditSegmentSize);
			macho.seek(vmSizeOffset);
			writeIntLE(macho, vmsize);
			// The added LC_CODE_SIGNATURE command must be counted in ncmds and its 16 bytes in
			// sizeofcmds.
			macho.seek(OFFSET_TO_NCMDS_FIELD);
			writeIntLE(macho, numLoadCommands + 1);

			final long OFFSET_TO_SIZEOFCMDS = 20; /* sizeof(magic) + sizeof(cputype) + sizeof(cpusubtype) + sizeof(filetype) + sizeof(ncmds) */
			final int CODESIGNATURE_COMMAND_SIZE = 16; /* sizeof(cmd)+sizeof(cmdsize)+sizeof(dataoff)+sizeof(datasize) */

			macho.seek(OFFSET_TO_SIZEOFCMDS);
			int originalLoadCommandSize = readIntLE(macho);
			macho.seek(OFFSET_TO_SIZEOFCMDS);
			writeIntLE(macho, originalLoadCommandSize + CODESIGNATURE_COMMAND_SIZE);

			int MACHO_HEADER_SIZE=32;
			if(archType == 64) {
				MACHO_HEADER_SIZE = 32;
			}
			else {
				MACHO_HEADER_SIZE = 28;
			}
			
			// The new command overwrites the 16 bytes right after the existing load commands, so
			// those bytes must be unused header padding.
			final long endOfExistingLoadCommands = MACHO_HEADER_SIZE + originalLoadCommandSize;
			final int CODESIGNATURE_COMMAND_MAGIC = 0x1d;

			macho.seek(endOfExistingLoadCommands);
			writeIntLE(macho, CODESIGNATURE_COMMAND_MAGIC);
			writeIntLE(macho, CODESIGNATURE_COMMAND_SIZE);
			writeIntLE(macho, startOfCodeSignature);
			writeIntLE(macho, signatureLength);

			// Zero-fills the gap between the old end of file and the aligned signature start, so
			// the file has no hole there.
			macho.seek(oldEndOfLinkEditSegment);
			for (int i = oldEndOfLinkEditSegment; i < startOfCodeSignature; ++i)
				macho.write(0);

		}


		// Rebuilt after the header edits because the page hashes cover the header just changed.
		// Its length matches the provisional one, since that depends only on the identifiers, team
		// identifier and startOfCodeSignature.
		byte[] codeDirectoryBlob = null;
		if(frameworkIdentifier !=null && applicationIdentifier == null) {
			 codeDirectoryBlob = newCodeDirectoryBlob(macho, startOfCodeSignature, frameworkIdentifier, entitlementBlob, requirementsBlob,true);	
		}
		if(applicationIdentifier !=null) {
			codeDirectoryBlob = newCodeDirectoryBlob(macho, startOfCodeSignature, applicationIdentifier, entitlementBlob, requirementsBlob,false);
		}
		// Signs the final directory; the offsets above came from the provisional blobs.
		byte[] cmsBlob = newCMSBlob(codeDirectoryBlob);


		// Write the metablob
		final int SIGNATURE_MAGIC = 0xfade0cc0;
		// The superblob is big-endian: RandomAccessFile.writeInt writes high byte first, unlike
		// writeIntLE.
		macho.seek(startOfCodeSignature);
		macho.writeInt(SIGNATURE_MAGIC);
		macho.writeInt(signatureLength);
		final int numberOfSignatureBlobs = 4;
		macho.writeInt(numberOfSignatureBlobs);

		// Slot index

		final int SLOT_TYPE_CODE_DIRECTORY = 0;
		// Each index entry pairs a slot type with an offset from the start of the superblob; the
		// blobs below are written in the same order.
		macho.writeInt(SLOT_TYPE_CODE_DIRECTORY);
		macho.writeInt(codeDirectoryOffset);

		final int SLOT_TYPE_REQUIREMENTS = 2;
		macho.writeInt(SLOT_TYPE_REQUIREMENTS);
		macho.writeInt(requirementsOffset);

		final int SLOT_TYPE_ENTITLEMENTS = 5;
		macho.writeInt(SLOT_TYPE_ENTITLEMENTS);
		macho.writeInt(entitlementsOffset);

		final int SLOT_TYPE_SIGNATURE = 0x10000;
		macho.writeInt(SLOT_TYPE_SIGNATURE);
		macho.writeInt(cmsSignatureOffset);

		// Write the blobs
		macho.write(codeDirectoryBlob);
		macho.write(requirementsBlob);
		macho.write(entitlementBlob);
		macho.write(cmsBlob);

		// Pads with zeros up to the declared length, matching the rounding in signatureLength.
		while (macho.getFilePointer() < startOfCodeSignature + signatureLength)
			macho.write(0);
	}



	/**
	 * Wraps the entitlements plist XML, UTF-8 encoded, in a blob of magic, total size and payload.
	 * It throws if neither plist was set.
	 */
	private byte[] newEntitlementBlob(boolean isDistributionCert) throws GeneralSecurityException, IOException {


		Plist.DictionaryNode dict = null;

		if(entitlementsPlist == null && frameworkEntitlementsPlist == null)
			throw new GeneralSecurityException("Invalid entitlements property list");
		
		if(frameworkEntitlementsPlist!=null) {
			dict = frameworkEntitlementsPlist.getRootDictionary();
		}
		
		// Assigned after the framework dictionary, so the application plist wins when both exist.
		if(entitlementsPlist!=null) {
			dict = entitlementsPlist.getRootDictionary();
		}

		
		//Add get-Task-Allow
		if (dict.getNode(GET_TASK_ENTITLEMENT) == null) {
			// The key is added to the root dictionary before the XML is read below, and an
			// existing value is never overwritten.
			dict.putBoolean(GET_TASK_ENTITLEMENT, !isDistributionCert);
		}
		
		String entitlementsString = null;
		
		if(frameworkEntitlementsPlist!=null) {
			entitlementsString = frameworkEntitlementsPlist.getXMLString();
			//Replace Carraige Return
			entitlementsString = entitlementsString.replace('\r', ' ');
		}
		
		// Same override order as the dictionary choice: the application plist's XML replaces the
		// framework's.
		if(entitlementsPlist!=null) {
			entitlementsString = entitlementsPlist.getXMLString();
			//Replace Carraige Return
			entitlementsString = entitlementsString.replace('\r', ' ');
		}

		int MAGIC = 0xfade7171;
		byte[] entitlementsBytes = entitlementsString.getBytes("UTF-8");
		// Size counts the 8 header bytes, e.g. a 300-byte payload gives 308.
		int size = 4 + 4 + entitlementsBytes.length; // magic + size + payload
		ByteBuffer result = ByteBuffer.allocate(size);

		result.putInt(MAGIC);
		result.putInt(size);
		result.put(entitlementsBytes);

		return result.array();
	}



	/**
	 * Builds an empty requirements set: magic, total size 12 and a requirement count of zero.
	 */
	private byte[] newRequirementsBlob() {

		int MAGIC = 0xfade0c01;
		int SIZE = 12;
		int ZERO = 0;

		ByteBuffer result = ByteBuffer.allocate(SIZE);

		result.putInt(MAGIC);
		result.putInt(SIZE);
		result.putInt(ZERO);

		return result.array();
	}



	/**
	 * Builds the CodeDirectory: header, identifier and team identifier strings, five special-slot
	 * hashes, then one SHA-1 per 4096-byte page of the file up to endOfSignedImage. isFramework
	 * picks the framework hashes instead of the application ones.
	 */
	private byte[] newCodeDirectoryBlob(RandomAccessFile macho, int endOfSignedImage, String appIdentifier, byte[] entitlementBlob, byte[] requirementsBlob, boolean isFramework) throws IOException,
			NoSuchAlgorithmException {

		// endOfSignedImage is the aligned signature start, so page hashes cover everything before
		// the signature.
		assert (endOfSignedImage % 16 == 0);

		int MAGIC = 0xfade0c02;

		int VERSION = 0x20200;
		int FLAGS = 0;

		int NUM_SPECIAL_SLOTS = 5;


		// The fixed header is 52 bytes: nine 4-byte fields, four single-byte fields, two zero
		// words and the team-identifier offset.
		int IDENT_OFFSET = 8 /* magic and length */+ 44 /* fields up to and including the team identifier offset */;
		byte SHA1_HASH_SIZE = 20;
		byte SHA1_HASH_TYPE = 1;
		byte LOG_OF_PAGE_SIZE = 12;

		byte UNUSED_ZERO = 0;
		byte[] identifierUTF8 = appIdentifier.getBytes("UTF-8");
		
		
		if (teamIdentifier == null)
			throw new IOException("Signing Certificate is old.Does not contain team-identifier attribute");

		byte[] teamIDUTF8 = teamIdentifier.getBytes("UTF-8");
		
		// Rounds up to whole pages, e.g. 10000 bytes needs (10000 + 4095) / 4096 = 3 slots.
		int numCodeSlots = (endOfSignedImage + PAGE_SIZE - 1) / PAGE_SIZE;
		// hashOffset points past the five special slots, where the page hashes begin.
		int hashOffset = IDENT_OFFSET + teamIDUTF8.length + 1 + identifierUTF8.length + 1 + (NUM_SPECIAL_SLOTS * SHA1_HASH_SIZE);
		// Example: identifier of 5 bytes and team identifier of 3 bytes with 3 pages gives 52 + 4
		// + 6 + 8 * 20 = 222 bytes.
		int codeDirSize = IDENT_OFFSET + teamIDUTF8.length + 1 + identifierUTF8.length + 1  + (NUM_SPECIAL_SLOTS + numCodeSlots) * SHA1_HASH_SIZE;

		ByteBuffer result = ByteBuffer.allocate(codeDirSize);

		result.putInt(MAGIC);
		
		result.putInt(codeDirSize);
		
		result.putInt(VERSION);
		
		result.putInt(FLAGS);

		result.putInt(hashOffset);
		
		result.putInt(IDENT_OFFSET);

		result.putInt(NUM_SPECIAL_SLOTS);
		
		result.putInt(numCodeSlots);
		
		result.putInt(endOfSignedImage);
		
		result.put(SHA1_HASH_SIZE);
		result.put(SHA1_HASH_TYPE);
		result.put(UNUSED_ZERO);
		result.put(LOG_OF_PAGE_SIZE);

		result.putInt(0); // unknown
		result.putInt(0);
		// The team identifier follows the NUL-terminated identifier, hence IDENT_OFFSET plus
		// identifier length plus one.
		result.putInt(IDENT_OFFSET + identifierUTF8.length + 1);
		result.put(appIdentifier.getBytes("UTF-8"));
		result.put((byte) 0);
		result.put(teamIdentifier.getBytes("UTF-8"));
		result.put((byte) 0);
		//Calculating SHA1 code directory
		MessageDigest sha1hasher = MessageDigest.getInstance("SHA-1");
		
		// Special slots are written in the order entitlements, a zeroed slot, CodeResources,
		// requirements, Info.plist.
		result.put(sha1hasher.digest(entitlementBlob));

		for (int i = 0; i < SHA1_HASH_SIZE; i++)
			result.put((byte) 0);

		if(isFramework) {
			// A framework without a CodeResources hash gets 20 zero bytes so the slots after it
			// keep their positions.
			if(hashFrameworkCodeResources == null) {
				for (int i = 0; i < SHA1_HASH_SIZE; i++)
					result.put((byte) 0);
			}

			if(hashFrameworkCodeResources != null)
				result.put(hashFrameworkCodeResources);
		}
		else {
			result.put(hashCodeResources);
		}

		result.put(sha1hasher.digest(requirementsBlob));

		if(isFramework) {
			if(hashFrameworkInfoPlist != null)
				result.put(hashFrameworkInfoPlist);
		}
		else {
			result.put(hashInfoPlist);
		}

		// digest() resets the hasher, so each page hash covers only that page.
		macho.seek(0);
		for (int i = 0; i < endOfSignedImage; i += PAGE_SIZE) {
			byte[] buffer = new byte[PAGE_SIZE];
			// The last page may be partial, e.g. 10000 - 8192 = 1808 bytes.
			int bytesRead = macho.read(buffer, 0, Math.min(PAGE_SIZE, endOfSignedImage - i));
			sha1hasher.update(buffer, 0, bytesRead);
			result.put(sha1hasher.digest());
		}

		return result.array();
	}



	/**
	 * Wraps the detached CMS signature of the CodeDirectory in a blob of magic, total size and
	 * payload.
	 */
	private byte[] newCMSBlob(byte[] codeDirectoryBlob) throws IOException, GeneralSecurityException {

		ByteArrayOutputStream signatureStream = new ByteArrayOutputStream(PAGE_SIZE);
		signToStream(signatureStream, codeDirectoryBlob);

		int MAGIC = 0xfade0b01;
		int size = 4 + 4 + signatureStream.size(); // magic + size + payload
		ByteBuffer result = ByteBuffer.allocate(size);

		result.putInt(MAGIC);
		result.putInt(size);
		result.put(signatureStream.toByteArray());

		return result.array();
	}



	/**
	 * Writes a PKCS#7 SignedData with detached content: the CodeDirectory's SHA-1 goes into the
	 * message-digest attribute, and RSA signs the DER encoding of the authenticated attributes.
	 */
	private void signToStream(OutputStream signatureStream, byte[] bytesToSign) throws IOException, GeneralSecurityException {

		// Compute digest of code directory
		MessageDigest digester = MessageDigest.getInstance("SHA1");
		digester.update(bytesToSign);
		byte[] digestBytes = digester.digest();

		Date signingDate = new Date();


		// Build authenticated attributes
		final PKCS9Attribute[] pkcs9AttributeArray = new PKCS9Attribute[3];
		pkcs9AttributeArray[0] = new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID);
		pkcs9AttributeArray[1] = new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digestBytes);
		pkcs9AttributeArray[2] = new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, signingDate);
		final PKCS9Attributes authenticatedPkcs9Attributes = new PKCS9Attributes(pkcs9AttributeArray);

		// SignerInfo:

		// Signature
		byte[] signatureBytes = null;
		try {
			Signature signature = Signature.getInstance(SHA1_WITH_RSA);
			signature.initSign(this.signingKey);
			// The key signs the encoded attributes rather than the directory; the message-digest
			// attribute binds the two.
			signature.update(authenticatedPkcs9Attributes.getDerEncoding());
			signatureBytes = signature.sign();
		} catch (NoSuchAlgorithmException nsae) {
			assert (false);
		}

		final PKCS9Attributes unauthenticatedPkcs9Attributes = null;

		X500Name issuerName = new X500Name(((X509Certificate)signingCert).getIssuerX500Principal().getName());
		// The issuer name is re-encoded with UTF8String values in place of PrintableString before
		// it identifies the signer.
		byte[] fixedAsn1 = asn1ConvertPrintableStringToUtf8(issuerName.getEncoded());
		X500Name setStraightName = new X500Name(fixedAsn1); 

		final BigInteger signingCertificateSerial = ((X509Certificate)signingCert).getSerialNumber();
		// The signer is identified by issuer name and serial number, with SHA-1 as digest and RSA
		// as the signature algorithm.
		final SignerInfo signerInfo = new SignerInfo(setStraightName, signingCertificateSerial, new AlgorithmId(AlgorithmId.SHA_oid), authenticatedPkcs9Attributes, new AlgorithmId(
				AlgorithmId.RSAEncryption_oid), signatureBytes, unauthenticatedPkcs9Attributes);

		// Detached content
		final ContentInfo noContent = new ContentInfo(ContentInfo.DATA_OID, null);

		// Build the PKCS7 blob
		final AlgorithmId[] algorithmIds = { AlgorithmId.get(SHA1) };
		final SignerInfo[] signerInfos = { signerInfo };

		// toArray into an X509Certificate array requires every chain element to be an
		// X509Certificate.
		final PKCS7 pkcs7 = new PKCS7(algorithmIds, noContent, this.signingChain.toArray(new X509Certificate[0]), signerInfos);

		pkcs7.encodeSignedData(signatureStream);


	}


	/** 
	 * Convert embedded PrintableString data values (0x13) in an asn.1 blob to UTF8String (0x0C) values;
	 * very short values are copied unchanged.
	 * @throws IOException 
	 */
	private byte[] asn1ConvertPrintableStringToUtf8(byte[] asn1bytes) throws IOException{

		// Walks the DER bytes as a flat tag-length list. For SEQUENCE and SET only the header is
		// copied, so the walk steps into their children next.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(asn1bytes.length);

		int i = 0;
		int length = 0;
		while(i < asn1bytes.length) {

			byte dataType = asn1bytes[i];
			// The signed byte is kept; its high bit still marks long-form length.
			length = asn1bytes[i + 1];
			int lengthBytes = 0;

			// Long form: the low 7 bits count the length bytes that follow, read big-endian, e.g.
			// 82 01 23 gives 2 bytes and length 291.
			if((length & 0x80)!=0) { // long form length
				lengthBytes =  length & 0x7f;
				length = 0;
				for(int j=0; j<lengthBytes; j++) {
					length = (length << 8) + (asn1bytes[i+2+j] & 0xff);
				}	
			}

			// lengthBytes now also counts the initial length byte.
			lengthBytes = lengthBytes+1; //1 is for length byte

			switch(dataType) {
			case 0x30: // SEQUENCE
			case 0x31: // SET       
				// For the example above the header is 1 + 3 = 4 bytes; children follow.
				length = 1 + lengthBytes; // recompute the size based solely on the header wrapping its children
				baos.write(asn1bytes, i, length); // i is offset, length is for this tag.
				break;

			case 0x13: // PrintableString
				length = 1 + lengthBytes + length;  // recompute the size based solely on data value
				// Values of at most 4 bytes in total, e.g. a 2-character string (1 + 1 + 2), are
				// copied unchanged; longer ones are re-encoded as UTF8String.
				if(length <= 4) {
					baos.write(asn1bytes, i, length); // i is offset, length is for this tag.
				}
				else {
					DerValue derValue = new DerValue(Arrays.copyOfRange(asn1bytes, i, i + length));
					String stringValue = derValue.getAsString();
					DerOutputStream dos = new DerOutputStream();
					dos.putUTF8String(stringValue);
					byte [] asn1Utf8Bytes = dos.toByteArray();
					baos.write(asn1Utf8Bytes);
					dos.close();
				}
				break;

			default:
				length = 1 + lengthBytes + length; // recompute the size based solely on data value
				baos.write(asn1bytes, i, length);  // i = offset, length is for this tag.
				break;
			}
			i = i+length;
		}

		// Re-encoding must keep the overall length, otherwise enclosing lengths copied unchanged
		// would be wrong.
		if (asn1bytes.length != baos.size())
			throw new IllegalStateException("ASN1 encoding length mismatch");

		return baos.toByteArray();
	}




	/**
	 * Reads every certificate from the bundled PEM resource and appends those not already in
	 * signingChain, so repeated prepare calls add no duplicates.
	 */
	private void loadCertificateChain() throws FileNotFoundException, CertificateException, IOException {

		InputStream is = null;
		try {
			is = this.getClass().getClassLoader().getResourceAsStream(CHAIN_RESOURCE_PATH);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection<? extends Certificate> certs = cf.generateCertificates(is);

			for (Certificate cert: certs)
				if (!signingChain.contains(cert))
					signingChain.add(cert);
		} finally {
			if (is != null)
				is.close();
			is = null;
		}
	}



	/**
	 * Loads a PKCS#12 file and uses the last key-entry alias found. It sets the key and
	 * certificate and appends the certificate to the chain.
	 */
	private void loadSigningCert(String pkcs12SigningCertificatePath, String pkcs12SigningCertificatePassword) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException, UnrecoverableKeyException {
		KeyStore ks = KeyStore.getInstance("pkcs12");

		FileInputStream pkcs12FileInputStream = null;
		try {
			pkcs12FileInputStream = new FileInputStream(pkcs12SigningCertificatePath);
			ks.load(pkcs12FileInputStream, pkcs12SigningCertificatePassword.toCharArray());
		} finally {
			if (pkcs12FileInputStream != null)
				pkcs12FileInputStream.close();
			pkcs12FileInputStream = null;
		}

		Enumeration<String> aliases = ks.aliases();
		String alias = null;
		while (aliases.hasMoreElements()) {
			String candidate = aliases.nextElement();
			if (ks.isKeyEntry(candidate))
				alias = candidate;
		}

		signingKey = (PrivateKey) ks.getKey(alias, pkcs12SigningCertificatePassword.toCharArray());
		signingCert = ks.getCertificate(alias);
		signingChain.add(signingCert);
	}

	/**
	 * Lowercase hex SHA-1 of the certificate's DER encoding: 20 bytes give 40 characters.
	 */
	public String getThumbPrint() throws NoSuchAlgorithmException, CertificateEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] der = signingCert.getEncoded();
		md.update(der);
		byte[] digest = md.digest();
		return hexify(digest);
	}

	/**
	 * Same distribution test that sign uses for the get-task-allow default: the subject common
	 * name must start with the distribution prefix.
	 */
	public boolean isDistributionCert() throws IOException{
		return new X500Name(((X509Certificate) signingCert).getSubjectX500Principal()
				.getName()).getCommonName().startsWith("iPhone Distribution:");
	}


	/**
	 * Two lowercase hex digits per byte, high nibble first.
	 */
	private static String hexify(byte bytes[]) {

		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		StringBuffer buf = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i) {
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			buf.append(hexDigits[bytes[i] & 0x0f]);
		}

		return buf.toString();
	}



	/**
	 * Streams the file through SHA-1 in 4096-byte chunks, so large files are not held in memory.
	 */
	private static byte[] newDigestOfFile(File source) throws IOException, NoSuchAlgorithmException {

		MessageDigest digest = MessageDigest.getInstance("SHA-1");

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(source);
			byte[] buffer = new byte[4096];
			while(true) {
				int bytesRead = fis.read(buffer);
				if (bytesRead == -1)
					break;
				digest.update(buffer, 0, bytesRead);
			}
		} finally {
			fis.close();
			fis = null;
		}

		return digest.digest();
	}



	/**
	 * byte stream is little endian.
	 */
	private int readIntLE(RandomAccessFile source) throws IOException {
		// Assembles four bytes least significant first, e.g. bytes 01 02 00 00 give 0x0201 = 513.
		return source.readUnsignedByte() + (source.readUnsignedByte() << 8) + (source.readUnsignedByte() << 16) + (source.readUnsignedByte() << 24);
	}



	/** byte stream is little endian. */
	private void writeIntLE(RandomAccessFile target, int value) throws IOException {
		// RandomAccessFile.write keeps only the low 8 bits of each shifted value, so this emits
		// the four bytes least significant first.
		target.write(value);
		target.write(value >> 8);
		target.write(value >> 16);
		target.write(value >> 24);
	}



	@Override
	public void setPrivateKey(PrivateKey key) {
		signingKey = key;
	}



	@Override
	public void setSignerCertificate(Certificate cert) {
		signingCert = cert;
	}



	@Override
	public void setCertificateChain(Certificate[] certchain) {
		// Replaces the chain with a new modifiable list, so loadCertificateChain can append to it
		// later.
		signingChain = new ArrayList<Certificate>(Arrays.asList(certchain));
	}



	@Override
	public void setAlsoIncludeOldStyleTimestamp() {
		throw new UnsupportedOperationException("setAlsoIncludeOldStyleTimestamp() not supported");
	}



	@Override
	public void setTimestampURL(String url) {
		throw new UnsupportedOperationException("setTimestampURL() not supported");
	}



	@Override
	public void setOutput(File output) {
		throw new UnsupportedOperationException("setOutput() not supported");
	}

	protected void setHashInfoPlist(byte[] hashInfoPlist) {
		this.hashInfoPlist = hashInfoPlist;
	}


	protected void setHashCodeResources(byte[] hashCodeResources) {
		this.hashCodeResources = hashCodeResources;
	}

	protected void setApplicationIdentifier(String applicationIdentifier) {
		this.applicationIdentifier = applicationIdentifier;
	}

	/**
	 * Application entitlements; they take precedence over framework entitlements when both are
	 * set.
	 */
	public void setEntitlementsPlist(EntitlementsPlist plist) {
		
		this.entitlementsPlist = plist;
	}

	public void setFrameworkEntitlementsPlist(EntitlementsPlist plist) {
		
		this.frameworkEntitlementsPlist = plist;
	}

	
	protected void setFrameworkIdentifier(String frameworkIdentifier) {
		this.frameworkIdentifier = frameworkIdentifier;
	}

	
	protected void setHashFrameworkInfoPlist(byte[] hashFrameworkInfoPlist) {
		this.hashFrameworkInfoPlist = hashFrameworkInfoPlist;
	}

	
	protected void setHashFrameworkCodeResources(byte[] hashFrameworkCodeResources) {
		this.hashFrameworkCodeResources = hashFrameworkCodeResources;
	}

}
