/*
 * Command-line tool that parses an argument vector and runs one job. The jobs are building a
 * package for a chosen target, preparing an intermediate, signing or migrating a signature,
 * checking a keystore, creating a certificate, compiling a shell app, or running device commands
 * through adb, idb or simctl. main builds one instance, and its run method rewrites the plain apk
 * target, wraps the arguments, maps each failure type to an exit code and closes the packager at
 * the end. For packaging, detectTarget and detectNEApp scan ahead and then reset, so m_target,
 * m_targetValue and m_arch are known before the options are consumed in a fixed sequence. One
 * packager is created lazily from m_target by getPackager and shared by every parse step, so
 * m_target must be set before the first such call. For IPA targets the process may relaunch itself
 * as a child JVM with heap flags, relaying the child's output and answering its password prompts.
 */
package com.adobe.air;

import com.adobe.air.android.AndroidDeviceOperations;
import com.adobe.air.android.AndroidDeviceSDK;
import com.adobe.air.apk.APKPackager;
import com.adobe.air.ios.IOSDeviceOperations;
import com.adobe.air.ios.IOSSimulatorOperations;
import com.adobe.air.ipa.IPAPackager;
import com.adobe.air.ipa.IPAUtils;
import com.adobe.air.nai.AppBundlePackager;
import com.adobe.air.nai.DEBPackager;
import com.adobe.air.nai.DMGPackager;
import com.adobe.air.nai.EXEPackager;
import com.adobe.air.nai.NativePackager;
import com.adobe.air.nai.RPMPackager;
import com.adobe.air.nai.WinBundlePackager;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;
import com.adobe.pki.TimestampException;
import com.adobe.ucf.ISigner;
import com.adobe.ucf.UCF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends UCF, whose signing-option parsing, cwd field and printUsage hook are used or overridden
 * here; one instance holds all parse state for a single run.
 */
public final class ADT extends UCF
{
	/**
	 * Compared with Utils.getMimetype(firstFile) in parseInput: the AIR type routes to
	 * parseAIRFile, the AIRI type to parseAIRIFile, and any other mimetype is rejected as invalid
	 * input.
	 */
	public static final String MIMETYPE_AIR = "application/vnd.adobe.air-application-installer-package+zip";
	public static final String MIMETYPE_AIRI = "application/vnd.adobe.air-application-intermediate-package+zip";
	public static final String MIMETYPE_ANE = "application/vnd.adobe.air-native-extension-package+zip";
    public static final String MIMETYPE_AIRN = "application/vnd.adobe.air-native-application-installer-package+zip";
    
	public static final String PATH_APP_DESCRIPTOR = "META-INF/AIR/application.xml";
	public static final String PATH_HASH = "META-INF/AIR/hash";
	public static final String PATH_DEBUG = "META-INF/AIR/debug";
	public static final String PATH_AIR = "META-INF/AIR";

	public static final String PATH_ANE = "META-INF/ANE";
	public static final String PATH_EXTENSION_DESCRIPTOR = "META-INF/ANE/extension.xml";

	/**
	 * -platformsdk may follow the first input path (parseInput) or appear among the file arguments
	 * (parseFileAndPathArguments); -platformoptions is read inside a -platform block of ANE input.
	 */
	public static final String ARG_PLATFORM_SDK = "-platformsdk";
	public static final String ARG_PLATFORM_OPTIONS = "-platformoptions";
	
	private static final String ARG_PACKAGE = "-package";
	private static final String ARG_TARGET = "-target";
    private static final String ARG_EMBED_BITCODE = "-embedBitcode";
	private static final String ARG_VERSION = "-version";
	private static final String ARG_CONNECT = "-connect";
	private static final String ARG_EXTDIR = "-extdir";
	private static final String ARG_PLATFORM = "-platform";
	private static final String ARG_SWC = "-swc";
	
	/**
	 * Exit codes returned from run. Besides these, run uses 8 for certificate validity errors and
	 * 9 for other security errors, and parseOutput raises 6 for unwritable output.
	 */
	public final static int ERROR_TIMESTAMP_GEN = 10;
	public final static int ERROR_CERTIFICATE_GEN = 11;
	public final static int ERROR_INVALID_INPUT = 12;
	public final static int ERROR_MISSING_DEVICE_SDK = 13;
	public final static int ERROR_DEVICE_ERROR = 14;
	public final static int ERROR_NO_DEVICES = 15;
	public final static int ERROR_MISSING_GPL_COMPONENTS = 16;
	public final static int ERROR_DEVICE_PACKAGING_TOOL_FAILED = 17;
	public final static int ERROR_PARSE_ERROR = 18;

	/**
	 * Fallback code for any exception not matched by a more specific catch in run, and for
	 * failures during the IPA relaunch.
	 */
	public final static int ERROR_UNKNOWN = 5;
	
	/**
	 * MessageFormat pattern; {0} is filled with SDK.getVersion() in printCopyrightNotice.
	 */
	private final static String COPYRIGHT_VERSION_STRING = "Version {0}";
	public static final String DEFAULT_TSA_URL = "http://sha256timestamp.ws.symantec.com/sha256/timestamp";

	private static final String FILE_EXT_AIR = "air";
	private static final String FILE_EXT_AIRI = "airi";
	private static final String FILE_EXT_AIRN = "airn";
	private static final String FILE_EXT_EXE = "exe";
	private static final String FILE_EXT_DMG = "dmg";
	private static final String FILE_EXT_RPM = "rpm";
	private static final String FILE_EXT_DEB = "deb";
	private static final String FILE_EXT_APK = "apk";
	private static final String FILE_EXT_ANE = "ane";
	private static final String FILE_EXT_IPA = "ipa";
	private static final String FILE_EXT_APP = "app";
	private static final String FILE_EXT_NONE = "";

	/**
	 * Fixed set of package targets that are always compared by identity (==), never by value. Each
	 * instance carries the extension appended to the output file and whether it is an
	 * application-package format.
	 */
	static class Target
	{
		/**
		 * True only for AIR, AIRI and AIRN; parseUndocumentedParam allows -Xnovalidate for these
		 * and for ANE only.
		 */
		private boolean m_isAIR;
		private String m_fileExtension;

		public static final Target AIR = new Target("air", true);
		public static final Target AIRI = new Target("airi", true);
		public static final Target AIRN = new Target("airn", true);
		public static final Target EXE = new Target("exe", false);
		public static final Target DMG = new Target("dmg", false);
		public static final Target RPM = new Target("rpm", false);
		public static final Target DEB = new Target("deb", false);
		public static final Target APK = new Target("apk", false);
		public static final Target ANE = new Target("ane", false);
		public static final Target IPA = new Target("ipa", false);
		public static final Target APP_BUNDLE = new Target("app", false);
		/**
		 * The empty extension makes getFileExtension return "", so the bundle output name is used
		 * as given.
		 */
		public static final Target WIN_BUNDLE = new Target("", false);
	
		/**
		 * Raw -target strings accepted with -connect; these are matched against m_targetValue, so
		 * apk-debug passes while apk-captive-runtime, which shares the APK Target, does not.
		 */
		private static final String CONNECT_TARGETS[] = {"apk-debug", "ipa-debug", 
			"ipa-debug-interpreter", "ipa-debug-interpreter-simulator" };

		/**
		 * Probes the host by running 'rpm -q rpm' and 'dpkg -l dpkg' and reading their exit
		 * statuses. rpm wins when both succeed; when neither does, null is returned and
		 * detectTarget reports an unknown package target.
		 */
		private static Target getLinuxTarget()
		{
		    // Check to see if we have an Rpm tool or a Debian tool. If we have an Rpm tool then make
		    // Rpm; otherwise make Deb if a Debian tool is present.

		    int rpmStatus;
		    int dpkgStatus;

		    try
		    {
		        Process rpmChecker = new ProcessBuilder("rpm", "-q", "rpm").start();
		        Utils.consumeOutput(rpmChecker);
		        rpmStatus = rpmChecker.waitFor();
		    }
		    catch (IOException e)
		    {
		        // A missing executable surfaces as an IOException from start(); status 1 then
		        // marks the tool as absent, the same as a non-zero exit.
		        rpmStatus = 1;
		    }
		    catch (InterruptedException e)
		    {
		        rpmStatus = 1;
		    }

		    try
		    {
		        Process dpkgChecker = new ProcessBuilder("dpkg", "-l", "dpkg").start();
		        Utils.consumeOutput(dpkgChecker);
		        dpkgStatus = dpkgChecker.waitFor();
		    }
		    catch (IOException e)
		    {
		        dpkgStatus = 1;
		    }
		    catch (InterruptedException e)
		    {
		        dpkgStatus = 1;
		    }

		    if (rpmStatus == 0)
		    {
		        return Target.RPM;
		    }
		    else if (dpkgStatus == 0)
		    {
		        return Target.DEB;
		    }
		    else
		    {
		        return null;
		    }

		}

		/**
		 * Maps a raw -target value to a Target. The four apk variants and the eight ipa variants
		 * each collapse to one Target, so the exact variant has to be kept separately in
		 * m_targetValue. Returns null for unknown values, and also for native or bundle when
		 * os.name matches none of the tested names.
		 */
		public static Target getTargetFromArg(String target) throws UsageError
		{
			if ("air".equals(target))
			    return AIR;

            if ("airi".equals(target))
                return AIRI;

			if ("airn".equals(target))
                return AIRN;

            if ("apk-debug".equals(target) ||
                "apk".equals(target) ||
                "apk-emulator".equals(target) ||
                "apk-captive-runtime".equals(target))
            {
                return Target.APK;
            }
			
			if ("ipa-test".equals(target) ||
				"ipa-debug".equals(target) ||
				"ipa-ad-hoc".equals(target) ||
				"ipa-app-store".equals(target) ||
				"ipa-test-interpreter".equals(target) ||
				"ipa-debug-interpreter".equals(target) ||
				"ipa-test-interpreter-simulator".equals(target) ||
				"ipa-debug-interpreter-simulator".equals(target))
			{
				return IPA;
			}
			
			if ("ane".equals(target))
				return ANE;

            // The tests run in order, so on Linux the result may still be null when neither rpm
            // nor dpkg responds, and an unmatched OS falls through to the bundle test and then to
            // null.
            if ("native".equals(target))
            {
                if (System.getProperty("os.name").indexOf("Windows") != -1)
                    return EXE;

                if (System.getProperty("os.name").indexOf("Mac") != -1)
                    return DMG;

                if (System.getProperty("os.name").indexOf("Linux") != -1)
                    return getLinuxTarget();
            }

            if ("bundle".equals(target))
            {
                if (System.getProperty("os.name").indexOf("Mac") != -1)
                    return APP_BUNDLE;

                if (System.getProperty("os.name").indexOf("Windows") != -1)
                    return WIN_BUNDLE;

                // Linux is refused outright for bundles instead of returning null, so the user
                // sees a specific message rather than 'Unknown package target'.
                if (System.getProperty("os.name").indexOf("Linux") != -1)
                    throw new UsageError("-target bundle is not supported on this platform");
            }


			return null;
		}

		/**
		 * Consulted by cacheSigningOption: a -tsa option with an apk or ipa target raises a
		 * UsageError before the base class sees it.
		 */
		public Boolean supportsTimestamps()
		{
			return (!m_fileExtension.equals("apk") && !m_fileExtension.equals("ipa"));
		}

		/**
		 * Takes the raw string rather than a Target because only the debug variants qualify; a
		 * null target gives false, since the list holds no null element.
		 */
		public static Boolean supportsConnect(String target)
		{
			return Arrays.asList(CONNECT_TARGETS).contains(target);
		}
		
		/**
		 * Joins the entries with ' and ', adding a separator only once ret is non-empty, giving '
		 * Option -connect can be used only with -target apk-debug and ipa-debug and
		 * ipa-debug-interpreter and ipa-debug-interpreter-simulator'.
		 */
		public static String getConnectUsageErrorString()
		{
			String ret = "";
			for (String target : CONNECT_TARGETS)
			{
				if (ret.length() != 0)
				{
					ret += " and ";
				}
				ret += target;
			}
			ret = " Option -connect can be used only with -target " + ret;
			return ret;
		}			
		
		/**
		 * Returns the extension with a leading dot, e.g. '.apk' for APK, or '' for WIN_BUNDLE;
		 * parseOutput passes it to Utils.getFileWithExtension with the output name.
		 */
		public String getFileExtension()
		{
			if (m_fileExtension.length() == 0)
				return "";
			
			return "." + m_fileExtension;
		}

		public boolean isAIR()
		{
			return m_isAIR;
		}

		/**
		 * Creates the packager for this target. arch is read only for APK and WIN_BUNDLE, where it
		 * selects the platform string; for APK, armv7 gives Android-ARM, x86 gives Android-x86,
		 * and any other value leaves platform null.
		 */
		public ADTPackager newPackager(String arch)
		{
			if (this == AIR || this == AIRI)
			{
				return new AIRPackager();
			}
			else if (this == AIRN)
			{
			    return new AIRNPackager();
			}
			else if (this == DMG)
			{
				return new DMGPackager();
			}
			else if (this == EXE)
			{
				return new EXEPackager();
			}
			else if (this == RPM)
			{
				return new RPMPackager();
			}
			else if (this == DEB)
			{
				return new DEBPackager();
			}
			else if (this == APK)
			{
				String platform = null;
				if (arch.equals("armv7"))
				{
					platform = "Android-ARM";
				}
				else if (arch.equals("x86"))
				{
					platform = "Android-x86";
				}
				return new APKPackager(platform);
			}
			else if (this == ANE)
			{
				return new ANEPackager();
			}
			else if (this == IPA)
			{
				return new IPAPackager();
			}
			else if (this == APP_BUNDLE)
			{
				return new AppBundlePackager();
			}
			else if (this == WIN_BUNDLE)
			{
				// m_arch defaults to armv7, so a bundle built without -arch reaches the final else
				// and the no-argument constructor.
				if (arch.equals("x64"))
				{
					return new WinBundlePackager("Windows-x86-64");
				}
				else if (arch.equals("x86"))
				{
					return new WinBundlePackager("Windows-x86");
				}
				else
				{
					return new WinBundlePackager();
				}
			}
			else
			{
				// Every Target constant declared above has its own branch, so this is reached only
				// for an instance without one.
				assert false;
				return null;
			}
		}

		/**
		 * Build a new Target.
		 *
		 * @param fileExtension The file extension to append to File objects
		 * 	passed into ADTPackager
		 */
		private Target(String fileExtension, boolean isAIR)
		{
			m_fileExtension = fileExtension;
			m_isAIR = isAIR;
		}
	}

    /**
     * Relays the child JVM's stdout to _out while watching for a prompt ending in 'password: '.
     * When one appears, the password is read in this process through readPassword and written,
     * followed by a line separator, to the child's stdin. _lastPartialLine carries the text after
     * the last newline across chunks, so a prompt split over two writes is still detected.
     */
    private class PasswordScanningOutputStream extends OutputStream
    {

        private String _lastPartialLine;
        private OutputStream _out;
        private OutputStream _passwordReturn;

        
        public PasswordScanningOutputStream(OutputStream out, OutputStream passwordReturn) throws UnsupportedEncodingException {
            super();
            _out = out;
            _passwordReturn = passwordReturn;
            _lastPartialLine = "";
        }
        
        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // Output is forwarded before scanning so the prompt is already visible when
            // readPassword blocks for input.
            _out.write(b,off,len);
            String newString = new String(b, off, len, "UTF-8");
            String joinedString = _lastPartialLine + newString;
            // Only the end of the joined text is tested: a tail 'Enter keystore ' followed by a
            // chunk 'password: ' matches, while 'password: x' does not.
            if (joinedString.endsWith("password: ")) {
                try {
                    _passwordReturn.write((readPassword("") + System.getProperty("line.separator")).getBytes("UTF-8"));
                    _passwordReturn.flush();
                    // Cleared so the prompt just answered is not matched again when the next chunk
                    // is joined to it.
                    _lastPartialLine = "";
                } catch (UsageError e) {
                    System.err.println(e.getMessage());
                    printUsage();

                    System.exit(e.getExitCode());
                }
            } else {
                // -1 keeps trailing empty strings, so a chunk of newlines leaves an empty partial line.
                String[] lines = joinedString.split("\n", -1);
                // Keeps only the unterminated tail; e.g. 'a\nEnter pass' keeps 'Enter pass' for
                // joining with the next chunk.
                _lastPartialLine = lines[lines.length - 1];
            }
                
                       
        }

        /**
         * Single-byte writes are rejected, so prompts are scanned only through the array form of
         * write.
         */
        @Override
        public void write(int b) throws IOException
        {
            throw new UnsupportedOperationException();
        }
        
    }
    
    
    /**
     * Re-runs the tool as 'java [-ea] [-d32] -Xms<n>m -Xmx<n>m -jar <jar> args' when this JVM
     * lacks -Xms or -Xmx, or when -X32 asks for a 32-bit JVM on Mac. The parent relays the child's
     * streams and exits with its status, so this method returns only when no relaunch is needed.
     * The child finds both heap flags among its own JVM arguments, and with -d32 it is no longer
     * 64-bit, so it does not relaunch again.
     */
    private void relaunchForIPAIfNecessary(String[] args)
    {
        // Check to see if we are packaging an IPA, and if so check to see
        // if we were given more memory for the current VM
        
        boolean setxms = true;
        boolean setxmx = true;
        boolean set32bit = false;
        boolean force32Bit = false;
        
        // Bitness is judged only by java.vm.name containing '64'; -X32 is searched for only on
        // such JVMs, and on a non-Mac host it ends the process.
        boolean is64Bit = System.getProperty("java.vm.name").contains("64");
        
        if (is64Bit)
        {
            for (int i = 0; i < args.length; ++i)
            {
                if (args[i].equals("-X32"))
                {
                    force32Bit = true;
                    break;
                }
            }
            
            if (force32Bit)
            {
                // Forcing a 32-bit JVM is only supported on Mac OS.
                if (System.getProperty("os.name").indexOf("Mac") != -1)
                {
                    set32bit = true;
                }
                else
                {
                    System.err.println ("ADT does not support -X32 flag for this JVM");  
                    System.exit(ERROR_UNKNOWN);
                }
            }
        }
        
        
       

        
        // These are the JVM options of this process, not the program arguments; finding one flag
        // clears only its own need, so the missing one alone still causes a relaunch.
        for ( String iarg :  ManagementFactory.getRuntimeMXBean().getInputArguments())
        {
            // check and see if we _really_ need to reinvoke
            if (iarg.startsWith("-Xms"))
            {
                setxms = false;
            }
            if (iarg.startsWith("-Xmx"))
            {
                setxmx = false;
            }
        }
        
        if (setxms || setxmx || set32bit)
        {
        	List<String> newCommand = new ArrayList<String>();
        	newCommand.add("java");
    		// min heap is 32 MB; max heap defaults to 32 MB unless set below
        	   		
    		long minHeap = 32;
    		long maxHeap = 32;

            // getIPAPackager builds the packager from m_target, so m_target must already be IPA,
            // as detectTarget and the -Xshell branch ensure. A verbose level above 1 adds -ea to
            // the child.
            if (getIPAPackager().getVerbose() > 1)
            {
                newCommand.add("-ea");
            }
            
            if ( setxmx )
    		{
    		  // max heap is 1 GB on a 64-bit JVM, otherwise 32 MB
    		    if (set32bit || !is64Bit)
    		        maxHeap = 32;
    		    else
                    maxHeap = 1024;
    		}
    		else
    		{
    			// if max heap size specified at the invocation;
    			// then use the existing settings
	    		maxHeap = Runtime.getRuntime().maxMemory();
	    		// maxMemory is in bytes, and dividing by 1024*1024 gives megabytes; e.g. 536870912
	    		// becomes 512, producing -Xmx512m.
	    		maxHeap /= (1024 * 1024);
			}

            if (set32bit)
            {
                newCommand.add("-d32");               
            }
    		
     		// Keeps -Xmx from falling below the 32 MB -Xms, since the JVM refuses to start with an
     		// initial heap larger than its maximum.
     		if (maxHeap < minHeap)
    			maxHeap = minHeap;
     		
     		if (getIPAPackager().getVerbose() > 0)
     		{
     		   System.out.println ("min, max heap = " + minHeap + " , " + maxHeap);
     		}
    		// now we can reinvoke java with the correct heap size
    		newCommand.addAll (Arrays.asList("-Xms" + minHeap + "m", 
    				"-Xmx" + maxHeap + "m",
    				"-jar"));
    				    		
    		String jarTarget="";
    		// Reinvoke
    		try
    		{
    			// The child runs the same jar through -jar; a located path not ending in 'jar'
    			// makes that impossible, so the process exits with ERROR_UNKNOWN.
    			jarTarget = Utils.getJarFile().getAbsolutePath();
    			
    			if (!jarTarget.endsWith("jar") ) { 
    			
    				System.err.println("Unable to locate ADT.jar, must relaunch with -Xms32m -Xmx32m");
    				System.exit(ERROR_UNKNOWN);
    			}
    				    			
    			newCommand.add(jarTarget);
    		
    		}
    		catch (IOException ie)
    		{
                System.err.println("Error while reinvoking");
                ie.printStackTrace();
                System.exit(ERROR_UNKNOWN);
    		}
    				
    		// now move the original arguments back
    		newCommand.addAll(Arrays.asList(args));
    		
    		try 
    		{
    		    // Both stream relays are started before waitFor, so the child's output is drained
    		    // while the parent waits.
    		    Process child = Utils.execSafely (null, newCommand);
    		    // Stdout goes through PasswordScanningOutputStream, which also holds the child's
    		    // stdin to answer prompts; stderr is copied unchanged to System.err.
    		    new com.adobe.ucf.Utils.OutputEater(child.getInputStream(), new PasswordScanningOutputStream(System.out, child.getOutputStream())).start();
                new com.adobe.ucf.Utils.OutputEater(child.getErrorStream(), System.err).start();
                try {
                    child.waitFor();
                } catch (InterruptedException e) {
                    System.err.println("Error while reinvoking");
                    e.printStackTrace();
                    System.exit(ERROR_UNKNOWN);
                }
                // The parent exits with the child's status, so no caller code after
                // relaunchForIPAIfNecessary runs in the parent once a relaunch happens.
                System.exit(child.exitValue());
    		}
    		catch (IOException ie) 
    		{
                System.err.println("Error while reinvoking");
                ie.printStackTrace();
                System.exit(ERROR_UNKNOWN);
    		}               
        }     
    
    }

	/**
	 * Set by run when '-target apk' is rewritten to apk-captive-runtime; parseAIRDownloadURLOption
	 * then accepts -airDownloadURL but does not pass the URL to the packager.
	 */
	private boolean foundApkConfigTarget = false;

	private static final String ARG_PREPARE = "-prepare";
	private static final String ARG_SIGN = "-sign";
	private static final String ARG_MIGRATE = "-migrate";
	private static final String ARG_CERT = "-certificate";
	private static final String ARG_CHECK_PASS = "-checkstore";
	private static final String ARG_NO_VALIDATE = "-Xnovalidate";
	private static final String ARG_NO_ANE_VALIDATE = "-XnoAneValidate";
	private static final String ARG_RUNTIME = "-Xruntime";
	private static final String ARG_ARCH = "-arch";
	private static final String ARG_LISTEN = "-listen";
	private static final String ARG_NATIVE = "native";
	private static final String ARG_BUNDLE = "bundle";
	private static final String ARG_SHELL = "-Xshell";
	private static final String ARG_AIR_DOWNLOAD_URL = "-airDownloadURL";
	private static final String ARG_SAMPLER = "-sampler";
	private static final String ARG_HIDE_ANE_SYMBOLS = "-hideAneLibSymbols";
	private static final String ARG_USE_LEGACY_AOT = "-useLegacyAOT";
	private static final String ARG_VALUE_YES = "yes";
	private static final String ARG_VALUE_NO = "no";

	/**
	 * Runs one command and returns its exit code rather than exiting, leaving System.exit to main.
	 * Catch order matters: the two certificate validity subclasses precede
	 * GeneralSecurityException and the catch-all comes last, so an expired certificate yields 8
	 * rather than 9.
	 */
	private int run (String[] argv)
	{
		// Starting at 1 keeps argv[i - 1] in range. The rewrite happens before Arguments wraps the
		// array, so all later parsing sees apk-captive-runtime.
		for (int i = 1; i < argv.length; ++i) {
			// Treat the plain apk target as apk-captive-runtime
			if (argv[i - 1].equals("-target") && argv[i].equals("apk")) {
				argv[i] = "apk-captive-runtime";
				this.foundApkConfigTarget = true;
			}
		}
		// The raw array, including the rewrite above, is kept for relaunchForIPAIfNecessary, which
		// passes it to the child JVM.
		m_argv = argv;
		args = new Arguments(argv);

		try
		{
			parseArgsAndGo();
		}
		catch (UsageError usage)
		{
			System.err.println(usage.getMessage());
			printUsage();
			m_exitCode = usage.getExitCode();
		}
		catch (CertificateNotYetValidException ex)
		{
			System.err.println(ex.getMessage());
			m_exitCode = 8;
		}
		catch (CertificateExpiredException ex)
		{
			System.err.println(ex.getMessage());
			m_exitCode = 8;
		}
		catch (GeneralSecurityException ex)
		{
			System.err.println(ex.getMessage());
			m_exitCode = 9;
		}
		catch (TimestampException ex)
		{
			System.err.println(ex.getMessage());
			m_exitCode = ERROR_TIMESTAMP_GEN;			
		}
		catch (CertificateCreationException ex)
		{
			System.err.println(ex.getMessage());
			m_exitCode = ERROR_CERTIFICATE_GEN;			
		}
		catch (SDKDamagedException ex)
		{
			System.err.println(ex.getMessage());
			m_exitCode = ex.getExitCode();
		}
		catch (DescriptorValidationException ex)
		{
			// Descriptor validation messages go to stdout, while every other failure in this
			// method is printed to stderr.
			System.out.println(ex.getMessage());
			m_exitCode = ERROR_INVALID_INPUT;			
		}
		catch (InvalidInputException ex)
		{
			System.err.println(ex.getMessage());
			m_exitCode = ERROR_INVALID_INPUT;
		}
		catch (ADTException ex)
		{
			System.err.println(ex.getMessage());
			m_exitCode = ex.getExitCode();
		}
		catch (Exception ex)
		{
            System.err.println("unexpected failure: " + ex.getMessage());
            ex.printStackTrace();
			m_exitCode = ERROR_UNKNOWN;
		}
		finally
		{
			// Runs on success and after every caught failure; m_packager stays null for commands
			// that never needed one, such as -version or -certificate.
			if (null != m_packager)
				m_packager.close();
		}

		return m_exitCode;
	}

	/**
	 * The process exits with run's code; an IPA run that relaunched never returns here, because
	 * the parent exits inside relaunchForIPAIfNecessary.
	 */
	public static void main(String[] args)
	{
		ADT adt = new ADT();
        int result = adt.run(args);
        System.exit(result);
	}
    
    public String getExecutableName()
    {
        return "adt";
    }
	
	/**
	 * Prints the synopsis to stderr; run calls it after printing a UsageError message, and the
	 * password relay calls it before exiting.
	 */
	@Override
	protected void printUsage()
	{
		System.err.println("usage:");
		System.err.println("  adt -checkstore SIGNING_OPTIONS");
		System.err.println("  adt -certificate -cn <name> ( -ou <org-unit> )? ( -o <org-name> )? ( -c <country> )? ( -validityPeriod <years> )? 2048-RSA <pfx-file> <password>");
		System.err.println("  adt -help");
		System.err.println("  adt -migrate SIGNING_OPTIONS ( <air-file-in> | <airn-file-in> ) <output-file>");
		System.err.println("  adt -package SIGNING_OPTIONS ( -target air )? <output-package> ( <app-desc> FILE_OPTIONS | <input-package> )");
        System.err.println("  adt -package SIGNING_OPTIONS -target airn <output-package> ( <app-desc> FILE-AND-PATH-OPTIONS | <input-package> )");
		System.err.println("  adt -package -target ( apk | apk-debug | apk-emulator | apk-captive-runtime ) " 
			+ "( CONNECT_OPTIONS? | LISTEN_OPTIONS? ) ( -airDownloadURL <url> )? ( ARCH_OPTIONS )? SIGNING_OPTIONS <output-package> ( <app-desc> PLATFORM-SDK-OPTION? FILE-AND-PATH-OPTIONS | <input-package> PLATFORM-SDK-OPTION? )");
		System.err.println("  adt -package -target ( ipa-test | ipa-debug | ipa-app-store | ipa-ad-hoc | ipa-test-interpreter"
			+ " | ipa-debug-interpreter | ipa-test-interpreter-simulator | ipa-debug-interpreter-simulator" 
            + " ) ( CONNECT_OPTIONS? | LISTEN_OPTIONS? ) ( -sampler )? ANE_LINK_OPTIONS? AOT_MODE_OPTIONS? EMBED_BITCODE_OPTIONS? SIGNING_OPTIONS <output-package> ( <app-desc> PLATFORM-SDK-OPTION? FILE-AND-PATH-OPTIONS | <input-package> PLATFORM-SDK-OPTION? )");
        System.err.println("  adt -package SIGNING_OPTIONS? -target native SIGNING_OPTIONS? <output-package> ( <app-desc> FILE-AND-PATH-OPTIONS | <input-package> )");
        System.err.println("  adt -package SIGNING_OPTIONS? -migrate SIGNING_OPTIONS -target native SIGNING_OPTIONS? <output-package> <app-desc> FILE_OPTIONS PATH-OPTION");
        System.err.println("  adt -package SIGNING_OPTIONS? -target bundle SIGNING_OPTIONS? ARCH_OPTIONS? <output-package> ( <app-desc> FILE-AND-PATH-OPTIONS | <input-package> )");
        System.err.println("  adt -package SIGNING_OPTIONS? -target ane <output-package> <ext-desc> ANE_OPTIONS");
		System.err.println("  adt -prepare <airi-file> <app-desc> FILE_AND_PATH_OPTIONS");
        System.err.println("  adt -sign SIGNING_OPTIONS ( -target ( air | airn | ane ) )? ( <airi-file> | <unsigned-ane-file> ) <output-file>");
        System.err.println("  adt -devices          PLATFORM-OPTION PLATFORM-SDK-OPTION? ");
		System.err.println("  adt -installRuntime   PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION? ( -package <apk-file> )?");
		System.err.println("  adt -installApp       PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION? -package <apk-file | ipa-file>");
		System.err.println("  adt -uninstallRuntime PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION?");
		System.err.println("  adt -uninstallApp     PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION? -appid <app-id>");
		System.err.println("  adt -launchApp        { PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION? ( -debuggerPort port )? -appid <app-id> }");
		System.err.println("  adt -runtimeVersion   PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION?");
		System.err.println("  adt -appVersion       PLATFORM-OPTION PLATFORM-SDK-OPTION? DEVICE-OPTION? -appid <app-id>");
		System.err.println("  adt -version");
		System.err.println();
		System.err.println("SIGNING_OPTIONS      : -storetype <type> ( -keystore <store> )? ( -storepass <pass> )? ( -alias <aliasName> )? ( -keypass <pass> )? ( -providerName <name> )? ( -tsa <url> )? ( -provisioning-profile <profile> )?");
		System.err.println("FILE_OPTIONS         : <fileOrDir>* ( ( -C <dir> <fileOrDir>+ ) | ( -e < file> <path> ) )*");
		System.err.println("ARCH_OPTIONS      \t  : -arch (armv7 | x86 | x64)");
		System.err.println("CONNECT_OPTIONS      : -connect <host>");
		System.err.println("LISTEN_OPTIONS       : -listen <port>");
		System.err.println("ANE_LINK_OPTIONS     : -hideAneLibSymbols ( yes | no )");
		System.err.println("ANE_OPTIONS          : -swc <swc> ( -platform <name> (-platformoptions < file>)? <fileOrDir>* ( -C <dir> <fileOrDir>+ )* )*");
		System.err.println("FILE-AND-PATH-OPTIONS: ( PATH-OPTION | FILE-OPTIONS ) FILE-AND-PATH-OPTIONS?");
		System.err.println("PATH-OPTION          : -extdir <dir>");
		System.err.println("PLATFORM-OPTION      : -platform (android | ios)");
		System.err.println("PLATFORM-SDK-OPTION  : -platformsdk <platform-sdk-home-dir>");
		System.err.println("DEVICE-OPTION        : -device ( deviceID | ios-simulator )");
		System.err.println("AOT_MODE_OPTIONS     : -useLegacyAOT ( yes | no )");
        System.err.println("EMBED_BITCODE_OPTIONS: -embedBitcode ( yes | no )");

	}

	/**
	 * Printed only when no arguments are given, just before the 'No arguments were found'
	 * UsageError; it goes to stderr, so stdout stays empty.
	 */
	private void printCopyrightNotice()
	{
		MessageFormat mf = new MessageFormat(COPYRIGHT_VERSION_STRING);
		String version = mf.format(new Object[] {SDK.getVersion()});
		System.err.println("Adobe (R) AIR (R) Developer Tool (ADT)");
		System.err.println(version);
		System.err.println("Copyright (c) 2008-2017 Adobe Systems Incorporated. All rights reserved.\n");
	}
	
	/**
	 * Writes only the bare version string to stdout, without the notice, after consuming -version.
	 */
	private void parseVersion() throws UsageError
	{
		args.accept(ARG_VERSION);
		System.out.println(SDK.getVersion());
	}

	// App ID with which the ping is sent
	private String getAppId()
	{
		// If target is ane then set appId as "ane"
		if (m_target == Target.ANE)
		{
			// ANE has no application descriptor, so it returns before getAppPackager would cast
			// the packager.
			return "ane";
		}
		// Otherwise appId would be application id from application descriptor
		String appId = "";
		ApplicationPackager packager = this.getAppPackager();
		if (null != packager)
		{
			ApplicationDescriptor descriptor = packager.getApplicationDescriptor();
			if (null != descriptor)
			{
				appId = descriptor.id();
			}
		}
		// descriptor.id() may return null; normalising to '' keeps the ping from ever receiving a
		// null id.
		if (null == appId)
			appId = "";

		return appId;
	}

	// Target string can be air or airi (or nothing for intermediate)
	private String getTarget()
	{
		if (m_targetValue != null)
		{
			// Target actually specified. Could be something like apk, ipa etc.
			return m_targetValue;
		}

		// Check our Target class for AIR/AIRI
		if (m_target == Target.AIR)
		{
			// Reached in -package runs without -target, where parsePackage left m_target at its
			// AIR default and m_targetValue null.
			return "air";
		}
		if (m_target == Target.AIRI)
		{
			return "airi";
		}

		return "";
	}

	/**
	 * Dispatches on the first argument, which is only peeked so each parse method can accept it
	 * itself. Anything unmatched falls to parsePlatformOperationArgs, and an argument that is not
	 * a device command either is reported as unexpected.
	 */
	private void parseArgsAndGo() throws InvalidInputException, UsageError, GeneralSecurityException, IOException, SDKDamagedException
	{
		if (!args.peek())
		{
		    printCopyrightNotice();
			throw new UsageError("No arguments were found");
		}

		if (args.peek("-help"))
		{
			parseUsage();
		}
		else if (args.peek(ARG_PACKAGE))
		{
			// reset the status of ping
			ADTAnalytics.resetPingSent();
			// Done before parsePackage and createPackage, so IPAUtils holds this platform setting
			// throughout parsing and packaging.
			IPAUtils.setTargetPlatform(new File(args.returnArgValue(ARG_PROVISIONING_PROFILE)).getCanonicalFile());
			parsePackage();
			// createPackage runs only after parsing has consumed the whole command line, output
			// and input included.
			getPackager().createPackage();
			// ADT ping stuff
			{
				// Any value containing 'true' in AIR_NOADTPING turns off the ping; resetPingSent
				// above plus the isPingSent test allow at most one ping per package run.
				String noADTPingEnvVar = System.getenv("AIR_NOADTPING");
				if (noADTPingEnvVar == null || noADTPingEnvVar.indexOf("true") == -1)
				{
					// Only if it's not already sent
					if (ADTAnalytics.isPingSent() == false)
					{
						ADTAnalytics analytics = new ADTAnalytics();
						analytics.prepareAndSendADTPing(getAppId() , getTarget());
					}
				}
			}
		}
		else if (args.peek(ARG_VERSION))
		{
			parseVersion();
		}
		else if (args.peek(ARG_PREPARE))
		{
			parsePrepare();
			getPackager().createIntermediate();
		}
		else if (args.peek(ARG_SIGN))
		{
			parseSign();
			getPackager().createPackage();
		}
		else if (args.peek(ARG_MIGRATE))
		{
			parseMigrate();
		}
		else if (args.peek(ARG_CHECK_PASS))
		{
			parseCheckPass();
		}
		else if (args.peek(ARG_CERT))
		{
			// m_creator is assigned before parseCertificate because the parser writes each option
			// straight into it.
			m_creator = new CertificateCreator();
			parseCertificate();
			m_creator.create();
		}
		else if (args.acceptEquals(ARG_SHELL))
		{
			// m_target must be IPA before the relaunch check and the option loops below, since
			// both reach getIPAPackager.
			m_target = Target.IPA;
			relaunchForIPAIfNecessary(this.m_argv);
			
			// Hidden options come first, and the loop stops at the first argument
			// parseUndocumentedParam does not know; after the AOT option, every argument left is
			// added as extra ABC input.
			while (parseUndocumentedParam()) 
			{
			};
			
			parseAOTModeOption();
			
			while(args.peek())
			{
				getIPAPackager().addExtraABC(args.accept());
			}
			
			// Compile failures are printed but not rethrown, so run still returns exit code 0 in
			// that case.
			try
			{
			    getIPAPackager().setPackageConfiguration("ipa-test");
				getIPAPackager().setOutput(m_output);
				getIPAPackager().compileShellApp();
			}
			catch (Exception e)
			{
				System.err.println("compile failure: " + e.getMessage());
				e.printStackTrace();
			}
		}
		else if (!parsePlatformOperationArgs())
		{
			throw new UsageError("unexpected argument " + args.accept());			
		}
	}

	/**
	 * Consumes the next argument as the output path with the target's extension applied.
	 * FileNotFoundException is caught first because it is a subclass of IOException; both become
	 * exit code 6.
	 */
	private void parseOutput(ISigner signer, String fileExtension) throws UsageError
	{
		try
		{
			signer.setOutput(Utils.getFileWithExtension(args.accept(), fileExtension));
		}
		catch (FileNotFoundException ex)
		{
			throw new UsageError("output directory is not writable", 6);
		}
		catch (IOException ex)
		{
			throw new UsageError("output file is not writable", 6);
		}
	}

	/**
	 * The two detection scans run first and reset the cursor, then options are consumed strictly
	 * in the order below. Each step peeks only at the current position, so an option out of that
	 * order is not picked up by its step and is left for a later one.
	 */
	private void parsePackage() throws UsageError
	{
		// grab the package target.
		m_target = Target.AIR;
		detectTarget();
		detectNEApp();

		args.accept(ARG_PACKAGE);
		parseUndocumentedParams();
		
		parseAppSigningOptions();
		parseNEAppMigrateOptions();
		parseTarget();
		
		boolean isConnect = parseConnectOptions();
		boolean isListen = parseListenOptions();
		parseSamplerEnabled();
		parseAneLinkOptions();
		parseAOTModeOption();
		parseAIRDownloadURLOption();
		
		// Both parsers have already run and consumed their options, so the clash is reported only
		// after both were accepted.
		if (isConnect == true && isListen == true)
		{
			throw new UsageError("-connect and -listen can't be used together.");
		}
		parseArchOptions();
        parseBitcodeOptions();
		parseNativeSigningOptions();
		
		// The output name must follow every option; its extension is m_target.getFileExtension(),
		// e.g. '.apk' for APK.
		parseOutput(getPackager(), m_target.getFileExtension());
		parseInput();
	}
	
	/**
	 * Set when detectTarget turns apk-emulator into 'apk'; lets -airDownloadURL pass its target
	 * check.
	 */
	boolean foundEmulatorConfigTarget = false;

	public static final String ARG_INSTALLAPP = "-installApp";
	public static final String ARG_INSTALLRUNTIME = "-installRuntime";
	public static final String ARG_UNINSTALLAPP = "-uninstallApp";
	public static final String ARG_UNINSTALLRUNTIME = "-uninstallRuntime";
	public static final String ARG_LAUNCHAPP = "-launchApp";
	public static final String ARG_APPVERSION = "-appVersion";
	public static final String ARG_RUNTIMEVERSION = "-runtimeVersion";
	public static final String ARG_DEVICE = "-device";
	public static final String ARG_LISTDEVICES = "-devices";
	public static final String ARG_APPID = "-appid";
	public static final String ARG_PORT = "-debuggerPort";

	private static final String ARG_OPT_0 = "-XO0";
	private static final String ARG_OPT_1 = "-XO1";
	private static final String ARG_OPT_2 = "-XO2";
	private static final String ARG_OPT_3 = "-XO3";
	private static final String ARG_INLINE = "-Xinline";
	private static final String ARG_COMPRESSSWF = "-XcompressSWF";
	private static final String ARG_VERBOSE = "-Xverbose";
	private static final String ARG_NOSTRIP = "-Xnostrip";
	private static final String ARG_DEBUG_RUNTIME = "-Xdebugruntime";
	private static final String ARG_DEBUG_BUILTINS = "-Xdebugbuiltins";
	private static final String ARG_USE_INTERPRETER = "-Xuseinterpreter";
	private static final String ARG_AOT_SDK = "-Xsdk"; // undocumented flag to specify AOT compilation target
	private static final String ARG_AOT_SDKLOC = "-Xsdklocation"; //undocumented flag to specify location of AOT SDK
	private static final String ARG_DRY_RUN = "-Xdryrun";
	private static final String ARG_RENDERING_DIAG = "-renderingdiagnostics";
	private static final String ARG_OUTPUT_DIR = "-Xoutput";
    public static final String ARG_LINKER = "-Xlinker";
	private static final String ARG_TIMEOUT = "-Xtimeout";
	private static final String ARG_DEBUG = "-Xdebug";
	private static final String ARG_ENABLE_SSC = "-XenableSSC";
	private static final String ARG_SPLITLIMIT = "-Xmodulesplitlimit";
	private static final String ARG_POOLSIZE = "-Xpoolsize";
	private static final String ARG_32 = "-X32";
	private static final String ARG_AOT_XSS="-XstackSize";
	private static final String ARG_AOT_PERFLOG = "-Xaotperflog";
    private static final String ARG_GENERATE_DSYM = "-XgenDSYM";
	private static final String ARG_XPLATFORM_SDK = "-Xplatformsdk";
    private static final String ARG_XNORESIGN = "-Xnoresign";
	private static final String ARG_PROVISIONING_PROFILE = "-provisioning-profile";
	
	/**
	 * Looks ahead for -target anywhere in the arguments, resolves the Target and arch, and ends
	 * with args.reset() so parsePackage or parseSign can parse from the start. For APK and IPA the
	 * raw value becomes the packager configuration, so apk-emulator reaches it as 'apk'.
	 */
	private void detectTarget() throws UsageError
	{
		if (args.seek(ARG_TARGET))
		{
			args.accept(ARG_TARGET);
			m_targetValue = args.accept();
			if ("apk-emulator".equals(m_targetValue)) {
				foundEmulatorConfigTarget = true;
				m_targetValue = "apk";
			}
			
			// An unknown value still passes through detectArch before the null test below, so with
			// -arch present it is reported as an -arch misuse rather than an unknown target.
			m_target = Target.getTargetFromArg(m_targetValue);
			detectArch();
			
			if (m_target == Target.IPA) {
				relaunchForIPAIfNecessary(this.m_argv);
			}

			// AIRI is refused as a -target value; intermediates are produced only by -prepare.
			if (m_target == null || m_target == Target.AIRI)
			{
				throw new UsageError("Unknown package target " + m_targetValue);
			}
			
			// The packager may first be created here or during the relaunch check; either way
			// m_target and m_arch are final by then, as getPackager requires.
			if (m_target == Target.APK || m_target == Target.IPA) {
				this.getAppPackager().setPackageConfiguration(m_targetValue);
			}
			
			if (m_targetValue.equals("ipa-test-interpreter")
				|| m_targetValue.equals("ipa-debug-interpreter")
				|| m_targetValue.equals("ipa-test-interpreter-simulator")
				|| m_targetValue.equals("ipa-debug-interpreter-simulator"))
			{
				getIPAPackager().setUseInterpreter(true);
			}
			
			// The two simulator variants have also just enabled the interpreter, and additionally
			// switch the AOT target string.
			if (m_targetValue.equals("ipa-test-interpreter-simulator")
				|| m_targetValue.equals("ipa-debug-interpreter-simulator"))
			{
				getIPAPackager().setTarget("x86-simulator-air");
			}
		}
		
		args.reset();
	}
	
	/**
	 * Any -extdir among the arguments marks the app as using native extensions;
	 * parseNEAppMigrateOptions requires this before it accepts -migrate.
	 */
	private void detectNEApp()
	{
		m_NEApp = args.seek(ARG_EXTDIR);
		args.reset();
	}

    
    /**
     * Runs 'xcodebuild -version', keeps the first line containing 'Xcode', and takes the first
     * dotted number in it: 'Xcode 7.3' gives major 7 and true, 'Xcode 9.4.1' gives 9 and false. A
     * failure, a missing line or a line without a number all count as 8 or later.
     */
    private boolean isXcodeVersionLessThanEight() {
        try {
            // Get xcodebuild version as there is no API to check for this.
            // To check the Xcode version we execute the command xcodebuild -version.
            Process p = Runtime.getRuntime().exec("xcodebuild -version");
            p.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            boolean foundXcode = false;  
            while ((line = reader.readLine())!= null) {
                if(line.contains("Xcode"))
                {
                    foundXcode = true;        
                    break; 
                }
            }
           reader.close();
           // Xcode version to extract will be like for example - 7.3.
           if(true == foundXcode)
           {
                // Accepts two or three dotted parts; only the part before the first dot is
                // compared with 8.
                Pattern versionPattern = Pattern.compile("\\d+\\.\\d+(\\.\\d+)?");
                Matcher m= versionPattern.matcher(line);
                if(m.find())
               {
                    String xcodeVersion = m.group();
                    String versionParts[] = xcodeVersion.split("\\.");
                    int xcodeMajorVersion = Integer.parseInt(versionParts[0]);
                    if(xcodeMajorVersion < 8)
                    {
                        // xcode version is less than 8
                        return true;
                    } else {
                        // xcode version is 8 or greater.
                        return false;
                    }
               } else {
                   // If xcodebuild -version msg was not as expected, then consider it as 8 or greater.
                   return false;
               }
           }
        } 
        catch(Exception e)
        {
            // Consider it as xcode version 8 or later
            return false;
        }
        return false;
        
    }

    
	/**
	 * Handles the device commands. When the next argument is not one of them it returns false
	 * without consuming it, so the caller reports it. Options after the command may come in any
	 * order, each at most once: a repeat fails its null guard and lands in the final else as an
	 * invalid argument.
	 */
	private boolean parsePlatformOperationArgs() throws InvalidInputException, UsageError, ADTException, FileNotFoundException, IOException, SDKDamagedException
	{
        if (!args.peek())
        {
            return false;
        }

        // Read without consuming, so a false return leaves the argument in place for the caller's
        // 'unexpected argument' message.
        String operation = args.next();

        if (!(operation.equals(ARG_INSTALLAPP) || operation.equals(ARG_INSTALLRUNTIME) || operation.equals(ARG_UNINSTALLAPP) || operation.equals(ARG_UNINSTALLRUNTIME) || operation.equals(ARG_LAUNCHAPP) || operation.equals(ARG_LISTDEVICES) || operation.equals(ARG_APPVERSION) || operation.equals(ARG_RUNTIMEVERSION)))
        {
            return false;
        }

        operation = args.accept();

        String deviceID = null;
        String appid = null;
        String pkg = null;
        String platform = null;
        File sdk = null;
        // -1 means no -debuggerPort was given; it is passed to launchApplication unchanged.
        int portID = -1;

        while (args.peek())
        {
            if (platform == null && args.peek(ARG_PLATFORM))
            {
                args.accept(ARG_PLATFORM);
                platform = args.accept();
            }
            else if (deviceID == null && args.peek(ARG_DEVICE))
            {
                args.accept(ARG_DEVICE);
                deviceID = args.accept();
            }
            else if (appid == null && args.peek(ARG_APPID))
            {
                if ( !(operation.equals(ARG_UNINSTALLAPP) || operation.equals(ARG_LAUNCHAPP) || operation.equals(ARG_APPVERSION)) )
                {
                    throw new UsageError("Invalid Parameter: -appid");
                }
                args.accept(ARG_APPID);
                appid = args.accept();
            }
            else if (pkg == null && args.peek(ARG_PACKAGE))
            {
                if (! (operation.equals(ARG_INSTALLRUNTIME) || operation.equals(ARG_INSTALLAPP)))
                {
                    throw new UsageError("Invalid Parameter: -package");
                }
                args.accept(ARG_PACKAGE);
                pkg = args.accept();
            }
            else if (sdk == null && args.peek(ARG_PLATFORM_SDK))
            {
                args.accept(ARG_PLATFORM_SDK);
                sdk  =  new File (args.accept());
            }
            else if (operation.equals(ARG_LAUNCHAPP) && portID == -1 && args.peek(ARG_PORT))
            {
                args.accept(ARG_PORT);
                portID = parseAndValidatePort();
            }
            else
            {
                throw new UsageError("Invalid argument: " + args.accept());
            }
        }

        // Matched case-insensitively, so 'Android' and 'iOS' pass; the app id requirement is
        // checked only after this.
        if (platform == null || ! (platform.equalsIgnoreCase("android") || platform.equalsIgnoreCase("ios")))
        {
            throw new UsageError("Unsupported / Missing <platform>");
        }

        if (appid == null && (operation.equals(ARG_UNINSTALLAPP) || operation.equals(ARG_LAUNCHAPP) || operation.equals(ARG_APPVERSION)))
        {
            throw new UsageError("<app-id> required");
        }

        ADTDeviceOperations platOp = null;

        if (platform.equalsIgnoreCase("android"))
        {
            // If it is null then take the adb bundled with the SDK
            File adbLocation = null;

            // A construction failure is ignored when -platformsdk was omitted, falling through to
            // the bundled adb; with -platformsdk given it becomes a usage error.
            try
            {
                AndroidDeviceSDK androidSDK = new AndroidDeviceSDK(sdk);
                adbLocation = androidSDK.getADBLocation();
            }
            catch (Exception e)
            {
                if (sdk != null)
                    throw new UsageError("-platformsdk does not point to a valid Android SDK");
            }

            // Also reached when the SDK object exists but reports no adb; the path is <SDK lib
            // dir>/android/bin/adb, with '.exe' appended on Windows.
            if (adbLocation == null)
            {
                String adbPath = null;

                if (System.getProperty("os.name").indexOf("Windows") != -1)
                {
                    adbPath = Utils.getSDKLibDir() + File.separator + "android" + File.separator + "bin" + File.separator + "adb.exe";
                }
                else
                {
                    adbPath = Utils.getSDKLibDir() + File.separator + "android" + File.separator + "bin" + File.separator + "adb";
                }

                adbLocation = new File(adbPath);
            }

            AndroidDeviceOperations androidOp = new AndroidDeviceOperations();
            androidOp.setDeviceID(deviceID);
            androidOp.setADBLocation(adbLocation);

            platOp = androidOp;
        }
        else if (platform.equalsIgnoreCase("ios"))
        {
            // Only the device id 'ios-simulator', in any case, selects the simulator; any other
            // id, or none, uses the idb tool for physical devices.
            if (deviceID != null && deviceID.equalsIgnoreCase("ios-simulator"))
            {
                if (!System.getProperty("os.name").startsWith("Mac"))
                {
                    throw new UsageError("Simulator operations are only supported on mac.");
                }

                IOSSimulatorOperations iosSimOp = new IOSSimulatorOperations();
                String simctlPath = null;
                String simulatorApp = null;
                // If Xcode version less than 8.X then set sdkdir path to the isbridge sim tool,
                // otherwise use simctl from the platform SDK.
                if( isXcodeVersionLessThanEight())
                {
                    simctlPath = Utils.getSDKLibDir() + "/aot/bin/isb/isb";
                    iosSimOp.setIsXcode7(true);
                    iosSimOp.setSimulatorBridgePath(simctlPath);
                }
                else
                {
				    // The newer path needs -platformsdk because simctl and Simulator.app are
				    // located five directories above it: for an SDK at /a/b/c/d/e/f, simctl is
				    // /a/usr/bin/simctl.
				    if(null == sdk)
					{
						throw new InvalidInputException("SDK should point to valid path.");
					}
					String platformSDKPath = sdk.getAbsolutePath();
					simctlPath = platformSDKPath + "/../../../../../usr/bin/simctl";
					simulatorApp = platformSDKPath + "/../../../../../Applications/Simulator.app";
					iosSimOp.setSimulatorBridgePath(simctlPath);
                    iosSimOp.setSimulatorAppPath(simulatorApp);
                    iosSimOp.mapDeviceType();
                 }
				// Applied on both branches, so on the older path the SDK may still be null here.
				iosSimOp.setIOSSimulatorSDK(sdk);
                // Support setting env var to let ADT know which device type the user wants to use.
                String deviceModelOverride = System.getenv("AIR_IOS_SIMULATOR_DEVICE");
                // Null when the variable is unset; the value is passed on unchanged either way.
                iosSimOp.setIOSSimulatorDeviceType(deviceModelOverride);

                platOp = iosSimOp;
            }
            else
            {
                String idbPath = null;

                // The idb tool lives under <SDK lib dir>/aot/bin/iOSBin, with '.exe' appended on
                // Windows.
                if (System.getProperty("os.name").indexOf("Windows") != -1)
                {
                    idbPath = Utils.getSDKLibDir() + File.separator + "aot" + File.separator + "bin" + File.separator + "iOSBin" + File.separator + "idb.exe";
                }
                else
                {
                    idbPath = Utils.getSDKLibDir() + File.separator + "aot" + File.separator + "bin" + File.separator + "iOSBin" + File.separator + "idb";
                }

                IOSDeviceOperations iosDevOp = new IOSDeviceOperations();
                iosDevOp.setIDBtoolPath(idbPath);
                iosDevOp.setDeviceID(deviceID);

                platOp = iosDevOp;
            }
        }

        // Exactly one operation runs, chosen by the accepted command, and the method then reports
        // success with true.
        if (platOp != null)
        {
            // -package is accepted only for the two install commands, so fpkg is null for the rest
            // and also for -installRuntime without -package.
            File fpkg = (pkg != null) ? new File(pkg) : null;

            if (operation.equals(ARG_LISTDEVICES))
            {
                platOp.listDevices();
            }
            else if (operation.equals(ARG_INSTALLAPP))
            {
                platOp.installApplication(fpkg);
            }
            else if (operation.equals(ARG_UNINSTALLAPP))
            {
                platOp.uninstallApplication(appid);
            }
            else if (operation.equals(ARG_LAUNCHAPP))
            {
                platOp.launchApplication(appid, portID);
            }
            else if (operation.equals(ARG_APPVERSION))
            {
                System.out.println (platOp.getApplicationVersion(appid));
            }
            else if (operation.equals(ARG_INSTALLRUNTIME))
            {
                platOp.installRuntime(fpkg);
            }
            else if (operation.equals(ARG_UNINSTALLRUNTIME))
            {
                platOp.uninstallRuntime();
            }
            else if (operation.equals(ARG_RUNTIMEVERSION))
            {
                System.out.println (platOp.getRuntimeVersion());
            }
            return true;
        }

        throw new UsageError("Unsupported platform.");
    }	
	
	/**
	 * The first remaining argument is a descriptor when more arguments follow it, or a finished
	 * package when it is the last. A -platformsdk right after it is consumed first and does not
	 * count as following: 'app.airi -platformsdk dir' is read as a package.
	 */
	private void parseInput() throws UsageError
	{
		if (m_target == Target.ANE)
		{
			parseANEInput();
			return;
		}

		File firstFile = new File(args.accept()).getAbsoluteFile();

		if (args.peek(ARG_PLATFORM_SDK))
		{
			args.accept();
			try
			{
				getAppPackager().setDeviceSDKDirectory(new File(args.accept()));
			}
			catch (InvalidInputException ex)
			{
				throw new UsageError(ex.getLocalizedMessage(), ERROR_INVALID_INPUT);
			}
		}

		if (args.peek())
		{
			parseDescriptorAndFileset(firstFile);
		}
		else
		{
			if (!firstFile.exists())
				throw new UsageError("File " + firstFile.getPath() + " does not exist");

			// The input type is judged by mimetype, not by file extension.
			String mimetype = Utils.getMimetype(firstFile);
			if (MIMETYPE_AIR.equals(mimetype))
			{
				parseAIRFile(firstFile);
			}
			else if (MIMETYPE_AIRI.equals(mimetype))
			{
				parseAIRIFile(firstFile);
			}
			else
			{
				throw new UsageError("File " + firstFile.getPath() + " is not a valid AIRI or AIR file", ERROR_INVALID_INPUT);
			}
		}
	}

	/**
	 * Expects a descriptor, an optional -swc, then -platform blocks that each hold an optional
	 * -platformoptions, -C root changes, -e file-path pairs and plain files. A block ends at the
	 * next -platform or -swc. -swc may appear once, before or between the blocks, and each
	 * platform name may appear once.
	 */
	private void parseANEInput() throws UsageError
	{
		try
		{
			boolean seenSWC = false;
			HashSet<String> platforms = new HashSet<String>();
			ANEPackager packager = getANEPackager();
	
			String extDescString = args.accept();
			File extDesc = new File(extDescString).getAbsoluteFile();
	
			if (!extDesc.exists())
				throw new UsageError("Invalid extension descriptor: " + extDescString);
	
			packager.setExtensionDescriptor(extDesc);
	
			// A loop rather than an if, so a second -swc here reaches the seenSWC check and is
			// reported instead of being read as input.
			while (args.peek(ARG_SWC))
			{
				if (seenSWC)
					throw new UsageError("-swc parameter can only appear once.");
	
				seenSWC = true;
				args.accept(ARG_SWC);
				packager.setSWC(new File(args.accept()).getAbsoluteFile());
			}
	
			while (args.peek(ARG_PLATFORM))
			{
				args.accept();
	
				String platform = args.accept();
	
				if (!packager.isSupportedPlatform(platform))
				{
					throw new UsageError("Unsupported platform: " + "'" + ARG_PLATFORM + " " + platform + "'. Must be one of " + packager.supportedPlatforms());
				}
				if (platforms.contains(platform))
				{
					throw new UsageError("Duplicate option " + "'" + ARG_PLATFORM + " " + platform + "'. Each platform should only appear once.");
				}
				platforms.add(platform);
	
				// Each platform block starts again from cwd; a -C affects only the files after it
				// within the same block.
				File rootDir = cwd;
				boolean seenPlatformOptions = false;
				while (args.peek() && !args.peek(ARG_PLATFORM) && !args.peek(ARG_SWC)) {
					if (args.peek(ARG_PLATFORM_OPTIONS)) {
						if (seenPlatformOptions) {
							throw new UsageError(ARG_PLATFORM_OPTIONS + " parameter can only appear once per platform");
						}
						args.accept();
						packager.setPlatformExtensionDescriptor(new File(args.accept()), platform);
						seenPlatformOptions = true;
					}
					else if (args.peek("-C"))
					{
						args.accept();
						rootDir = new File(args.accept()).getAbsoluteFile();
						// Unlike parseFileAndPathArguments, the -C directory is checked to exist
						// and be a directory here.
						if (!rootDir.exists() || !rootDir.isDirectory())
							throw new UsageError("No such directory: " + rootDir.getAbsolutePath());
					}
					else if (args.peek("-e"))
					{
						args.accept();
						// Java evaluates call arguments left to right, so the file is consumed
						// before its in-package path.
						packager.addExtensionFileWithPath(new File(args.accept()), platform, args.accept());
					}
					else
					{
						packager.addExtensionFileOrDir(new File(args.accept()), rootDir, platform);
					}
				}
	
				if (args.peek(ARG_SWC))
				{
					if (seenSWC)
						throw new UsageError("-swc parameter can only appear once.");
	
					seenSWC = true;
					args.accept(ARG_SWC);
					packager.setSWC(new File(args.accept()).getAbsoluteFile());
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			// IllegalArgumentException from the packager setters becomes a usage error carrying
			// the same message.
			throw new UsageError(e.getLocalizedMessage());
		}
	}

	/**
	 * Consumes at most one IPA-only hidden option and reports whether it did; callers loop until
	 * false. Numeric options read their value with next() and accept it only if it parses:
	 * '-Xverbose -XO2' sets verbose 1 and leaves -XO2 for the next round, while '-Xinline abc' is
	 * an error.
	 */
	private boolean parseUndocumentedIPAParam() throws UsageError
	{
		if (args.acceptEquals(ARG_OPT_0))
		{
			getIPAPackager().setOptimizeLevel(0);
		}
		else if (args.acceptEquals(ARG_OPT_1))
		{
			getIPAPackager().setOptimizeLevel(1);
		}
		else if (args.acceptEquals(ARG_OPT_2))
		{
			getIPAPackager().setOptimizeLevel(2);
		}
		else if (args.acceptEquals(ARG_OPT_3))
		{
			getIPAPackager().setOptimizeLevel(3);
		}
		else if (args.acceptEquals(ARG_INLINE))
		{
			String inlineLevel = args.next();
			try
			{
				getIPAPackager().setInlineLevel(Integer.parseInt(inlineLevel));
				args.accept();
			}
			catch (NumberFormatException e)
			{
				throw new UsageError("Invalid inlining level: " + inlineLevel);
			}
		}
		else if (args.acceptEquals(ARG_COMPRESSSWF))
		{
			getIPAPackager().setCompressSWF(true);
		}
		else if (args.acceptEquals(ARG_VERBOSE))
		{
			String verbLevel = args.next();
			try
			{
				getIPAPackager().setVerbose(Integer.parseInt(verbLevel));
				args.accept();
			}
			catch (NumberFormatException e)
			{
				getIPAPackager().setVerbose(1);
			}
		}
		else if (args.acceptEquals(ARG_NOSTRIP))
		{
			getIPAPackager().setNoStrip(true);
		}
		else if (args.acceptEquals(ARG_DEBUG_RUNTIME))
		{
			getIPAPackager().setDebugRuntime(true);
		}
		else if (args.acceptEquals(ARG_DEBUG_BUILTINS))
		{
			getIPAPackager().setDebugBuiltins(true);
		}
		else if (args.acceptEquals(ARG_USE_INTERPRETER))
		{
			getIPAPackager().setUseInterpreter(true);
		}
		else if (args.acceptEquals(ARG_DRY_RUN))
		{
			getIPAPackager().setDryRun(true);
		}
		else if (args.acceptEquals(ARG_RENDERING_DIAG))
		{
			throw new UsageError("The -renderingdiagnostics flag is no longer supported");
		}
		else if (args.acceptEquals(ARG_OUTPUT_DIR))
		{
		    // This will be a dummy file, as the getParent will just return the path.
		    // ex. /foo/.  The getParent should return /foo without this trick.
		    m_output = new File(new File(args.accept()), ".");
		}
		else if (args.acceptEquals(ARG_LINKER))
		{
			getIPAPackager().addLinkerOption(args.accept());
		}
		else if (args.acceptEquals(ARG_TIMEOUT))
		{
			// No fallback here: a non-numeric value throws NumberFormatException, which reaches
			// run's catch-all and exit code 5.
			getIPAPackager().setTimeout(Integer.parseInt(args.accept()));
		}
		else if (args.acceptEquals(ARG_AOT_SDK))
		{
		    // Remembered because -Xplatformsdk is allowed only after an -Xsdk value ending in
		    // 'shell'; such a target also turns off validation.
		    m_targetSDK = args.accept();
			getIPAPackager().setTarget(m_targetSDK);
			if (m_targetSDK.endsWith("shell"))
			{
				getIPAPackager().setValidate(false);
			}
		}
		else if (args.acceptEquals(ARG_AOT_SDKLOC))
		{
			getIPAPackager().setSDKLocation(args.accept());
		}
		else if (args.acceptEquals(ARG_ENABLE_SSC))
		{
			getIPAPackager().setEnableSSC(true);
		}
		else if (args.acceptEquals(ARG_SPLITLIMIT))
		{
			String limit = args.next();
			try
			{
				getIPAPackager().setModuleSplitLimit(Integer.parseInt(limit));
				args.accept();
			}
			catch (NumberFormatException e)
			{
				// A non-numeric limit falls back to 0 and leaves that argument unconsumed for the
				// next parse step.
				getIPAPackager().setModuleSplitLimit(0);
			}
		}
		else if (args.acceptEquals(ARG_POOLSIZE))
		{
			String poolsize = args.next();
			try
			{
				getIPAPackager().setPoolSize(Integer.parseInt(poolsize));
				args.accept();
			}
			catch (NumberFormatException e)
			{
				// Same fallback as the split limit: 0, with the unparsed argument left in place.
				getIPAPackager().setPoolSize(0);
			}
		}
		else if (args.acceptEquals(ARG_32))
		{
			getIPAPackager().setForce32Bit(true);
		}
		else if (args.acceptEquals(ARG_AOT_XSS))
		{
			getIPAPackager().setStackSize(args.accept());
		}
		else if (args.acceptEquals(ARG_AOT_PERFLOG))
		{
			getIPAPackager().setLogAOTPerf(true);
		}
        else if (args.acceptEquals(ARG_GENERATE_DSYM))
        {
            boolean hostIsMac = System.getProperty("os.name").indexOf("Mac") != -1;
            if (!hostIsMac)
            {
                throw new UsageError("Option " + ARG_GENERATE_DSYM + " can only be used with IPA targets on Mac");
            }
            getIPAPackager().setGenerateDSYM(true);
        }
		else if (args.acceptEquals(ARG_XPLATFORM_SDK))
		{
			// Consumed before the shell check, so -Xsdk must come earlier on the command line for
			// this option to be accepted.
			String platformsdk = args.accept();
			if (m_targetSDK == null || !m_targetSDK.endsWith("shell"))
			{
				throw new UsageError(ARG_XPLATFORM_SDK + " is supported for shell app only");
			}
			
			try
			{
				getIPAPackager().setDeviceSDKDirectory(new File(platformsdk));
			}
			catch (InvalidInputException ex)
			{
				throw new UsageError("Invalid platform directory: " + platformsdk);
			}
		}
        else if (args.acceptEquals(ARG_XNORESIGN))
        {
            getIPAPackager().setNoResignFlag(true);
        }
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Handles one general hidden option per call, delegating to the IPA set only when m_target is
	 * IPA; it returns false for anything else, which ends the callers' loops.
	 */
	private boolean parseUndocumentedParam() throws UsageError
	{
		if (args.peek(ARG_NO_VALIDATE))
		{
			args.accept(ARG_NO_VALIDATE);
			// Consumed before the check, so a refused target fails with this message rather than
			// an unexpected argument.
			if (m_target.isAIR() || m_target == Target.ANE) {
				// Nothing
			}
			else {
				throw new UsageError(ARG_NO_VALIDATE + " not supported for this target");
			}
			getPackager().setValidate(false);
		}
		else if (args.peek(ARG_NO_ANE_VALIDATE))
		{
			args.accept(ARG_NO_ANE_VALIDATE);
			getPackager().setValidateExtensions(false);
		}
		else if (args.peek(ARG_RUNTIME))
		{
			args.accept(ARG_RUNTIME);
			getAppPackager().setRuntimeDir(new File(args.accept()));
		}
		else if (args.peek(ARG_DEBUG))
		{
			args.accept(ARG_DEBUG);
			getAppPackager().setDebug(true);
			// m_debug is checked later by parseAIRFile, which refuses a signed package as input
			// when -Xdebug was given.
			m_debug = true;
		}
		else if (m_target == Target.IPA && parseUndocumentedIPAParam())
		{
			// Handled
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Returns true only when -connect was given and the packager accepted the host. The host is
	 * optional: when the next argument is empty or starts with '-', the local machine's canonical
	 * name is used and nothing more is consumed.
	 */
	private boolean parseConnectOptions() throws UsageError
	{
		if (args.peek(ARG_CONNECT))
		{
			// Checked against the raw value, so only the debug variants in CONNECT_TARGETS pass;
			// without -target m_targetValue is null and supportsConnect answers false.
			if (Target.supportsConnect(m_targetValue) == false)
			{
				throw new UsageError(Target.getConnectUsageErrorString());
			}
			args.accept(ARG_CONNECT);
			String host = args.next();

			// Optional connect host
			if (host.length() == 0 || host.charAt(0) == '-')
			{
				InetAddress localHost;
				try
				{
					localHost = InetAddress.getLocalHost();
				}
				catch (UnknownHostException e)
				{
					throw new UsageError("Unable to determine local host");
				}
                host = localHost.getCanonicalHostName();
			}
			else
			{
				args.accept();
			}
			
			// No port is given for -connect; -1 is passed instead.
			try
			{
				getAppPackager().setForOutgoingDebuggingConnection(host, -1);			
				return true;
			}
			catch (Exception e)
			{
				// Any exception from the packager is not reported and only turns into false.
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Reads an optional port after an option. '-listen 8000' gives 8000 and consumes it, '-listen
	 * -storetype pkcs12' gives 7936 and consumes nothing, and '-listen 0' or '-listen x' is a
	 * usage error.
	 */
	private int parseAndValidatePort() throws UsageError
	{
		String arg = args.next();
		int port = -1;
		// This is a default value.
		int DEFAULT_LISTEN_PORT = 7936;

		// If the next argument looks like an option, then use default port.
		if (arg.length() > 0 && arg.charAt(0) != '-')
		{
			try 
			{
				port = Integer.parseInt(arg);
				if (port <= 0 || port >= 65536)
				{
					throw new UsageError("Incorrect port number specified. Valid port numbers are 1 to 65535.");
				}
			}
			catch (NumberFormatException e)
			{
				throw new UsageError("Incorrect port number specified. Expected an integer.");
			}
			// If we were able to parse argument as port, then accept it.
			args.accept();
		}
		else
		{
			port = DEFAULT_LISTEN_PORT;
		}
		
		return port;
	}
	
	/**
	 * Runs inside detectTarget before its reset, so -arch is found wherever it appears. The pair
	 * is consumed here, but the reset rewinds the cursor and parseArchOptions skips the pair again
	 * in sequence.
	 */
	private void detectArch() throws UsageError
	{	
		if (args.seek(ARG_ARCH))
		{
			
			Target target = Target.getTargetFromArg(m_targetValue);
			if (target == Target.APK || target == Target.WIN_BUNDLE)
			{
				// Lets look at the arch specified.
				args.accept(ARG_ARCH);
			
				String arg = args.next();
				// APK takes armv7 or x86, bundle takes x86 or x64, and the chosen value is stored
				// in m_arch for newPackager.
				if (target == Target.APK)
				{
					if (! (arg.equals("armv7") || arg.equals("x86")))
					{
						throw new UsageError(ARG_ARCH +" must be followed by (armv7 | x86) ");
					}
					m_arch = arg;
				}
				else if (target == Target.WIN_BUNDLE)
				{
					if (! (arg.equals("x86") || arg.equals("x64")))
					{
						throw new UsageError(ARG_ARCH +" must be followed by (x86 | x64) ");
					}
					m_arch = arg; 
				}

				args.accept();
			}
			else
			{
				// Every other target rejects -arch, including IPA and an unrecognised -target
				// value.
				throw new UsageError("Option " + ARG_ARCH + " can be only used with -target apk, apk-debug, apk-emulator, apk-captive-runtime, bundle");
			}
		}
	}
	
	/**
	 * Only skips the -arch pair when it sits at this point in the sequence, after -airDownloadURL
	 * and before -embedBitcode; detectArch has already validated it.
	 */
	private void parseArchOptions() throws UsageError
	{
		if (args.peek(ARG_ARCH)) {
			args.accept(ARG_ARCH);
			args.accept();
		}
		
		// We already parsed -arch before hand.
		if (m_target == Target.APK) {
			// m_arch defaults to armv7, so APK gets armv7 when -arch is absent.
			this.getAppPackager().setArch(m_arch);
		}
	}

	/**
	 * -listen requires apk-debug, ipa-debug or ipa-debug-interpreter; returns true once the
	 * packager accepts the port for an incoming debugger connection.
	 */
	private boolean parseListenOptions() throws UsageError
	{
		if (args.peek(ARG_LISTEN))
		{
		    if (!(m_targetValue.equals("apk-debug") 
		        || m_targetValue.equals("ipa-debug")
		        || m_targetValue.equals("ipa-debug-interpreter")))
		    {
				throw new UsageError("Option " + ARG_LISTEN + " can be only used with -target apk-debug, -target ipa-debug or -target ipa-debug-interpreter");
			}
			args.accept(ARG_LISTEN);
			int port = parseAndValidatePort();
			if (port != -1)
			{
				try
				{
					getAppPackager().setForIncomingDebuggerConnection(port);
					return true;
				}
				catch (IOException e)
				{
					// Return fail.
					return false;
				}		
			}
		}
		return false;
	}
	
	/**
	 * Allowed for APK when the packager permits it or when the target was plain apk or
	 * apk-emulator; the URL must be present and not start with '-'. With plain apk the value is
	 * consumed but not handed to the packager.
	 */
	private void parseAIRDownloadURLOption() throws UsageError
	{
		if (args.peek(ARG_AIR_DOWNLOAD_URL)) 
		{
			if (m_target != Target.APK || (!getAPKPackager().allowAIRDownloadURL() && !this.foundApkConfigTarget 
					&& !foundEmulatorConfigTarget ) )
			{
				throw new UsageError("Option " + ARG_AIR_DOWNLOAD_URL + " can be only used with -target apk, -target apk-debug " +
						"or -target apk-emulator");
			}

			args.accept(ARG_AIR_DOWNLOAD_URL);
			
			String arg = args.next();
		
			if (arg.length() <= 0 || arg.charAt(0) == '-') 
			{
				throw new UsageError("Option " + ARG_AIR_DOWNLOAD_URL + " requires a URL to be specified");
			}
			
			args.accept();

			if (!this.foundApkConfigTarget)
			{
				getAppPackager().setAIRDownloadURL(arg);
			}
		}
	}

	private void parseSamplerEnabled() throws UsageError
	{
		// Checked and consumed only at this point in parsePackage's sequence; any target other
		// than IPA is refused.
		if (args.peek(ARG_SAMPLER))
		{
			if (m_target != Target.IPA)
			{
				throw new UsageError("Option " + ARG_SAMPLER + " can be only used with IPA targets");
			}
			args.accept(ARG_SAMPLER);
			getIPAPackager().setSamplerEnabled(true);
		}
	}
	
	/**
	 * The value is matched case-insensitively, so 'YES' works, and it is consumed only after it
	 * validates.
	 */
	private void parseAneLinkOptions() throws UsageError
	{
		if (args.peek(ARG_HIDE_ANE_SYMBOLS))
		{
			if (m_target != Target.IPA)
			{
				throw new UsageError("Option " + ARG_HIDE_ANE_SYMBOLS + " can be only used with IPA targets");
			}
			args.accept(ARG_HIDE_ANE_SYMBOLS);
			
			String value = args.next();
			if (value.equalsIgnoreCase("yes"))
			{
				getIPAPackager().setHideAneSymbols(true);
			}
			else if (value.equalsIgnoreCase("no"))
			{
				getIPAPackager().setHideAneSymbols(false);
			}
			else
			{
				throw new UsageError("Option " + ARG_HIDE_ANE_SYMBOLS + " should be followed by a 'yes' or a 'no' ");
			}
			
			args.accept();
		}
	}
	
	/**
	 * Shared by the -Xshell branch and parsePackage. It relies on detectTarget having already
	 * enabled the interpreter for interpreter targets, so the interpreter check below sees that
	 * setting.
	 */
	private void parseAOTModeOption() throws UsageError
	{
		if (args.peek(ARG_USE_LEGACY_AOT))
		{
			if (m_target != Target.IPA)
			{
				throw new UsageError("Option " + ARG_USE_LEGACY_AOT + " can be used only with IPA targets");
			}
			if (getIPAPackager().getUseInterpreter())
			{
				throw new UsageError("Option " + ARG_USE_LEGACY_AOT + " can not be used with interpreter targets");
			}
			args.accept(ARG_USE_LEGACY_AOT);
			String value = args.next();
			if (value.equalsIgnoreCase(ARG_VALUE_YES) || value.equalsIgnoreCase(ARG_VALUE_NO))
			{
				getIPAPackager().setUseHalfmoonAOT(true);
			}
			else
			{
				throw new UsageError("Option " + ARG_USE_LEGACY_AOT + " should be followed by a '" + ARG_VALUE_YES + "' or a '" + ARG_VALUE_NO + "' ");
			}
			args.accept();
		}
	}
	
	/**
	 * For IPA, -provisioning-profile also counts as the start of signing options, so the signing
	 * steps notice signing input even when the profile comes first.
	 */
	@Override
	protected boolean signingOptionNext(Arguments args)
	{
		if (m_target == Target.IPA)
		{
			return args.peek(ARG_PROVISIONING_PROFILE) || super.signingOptionNext(args);
		}
		return super.signingOptionNext(args);
	}

	/**
	 * Signing options placed before -target set m_signingApp. For APK and IPA they are left in
	 * place for parseNativeSigningOptions; other targets parse them here into the packager.
	 */
	private void parseAppSigningOptions() throws UsageError
	{
		if (signingOptionNext(args))
		{
			m_signingApp = true;
		}

		if (m_target != Target.APK && m_target != Target.IPA)
		{
			if (signingOptionNext(args))
				parseSigningOptions(getPackager());
			else if (m_signingApp)
				throw new UsageError("Found misplaced signing options");
		}
	}

	/**
	 * A -migrate here attaches a second signer built from the signing options after it; only DMG
	 * and EXE targets whose arguments include -extdir accept it.
	 */
	private void parseNEAppMigrateOptions() throws UsageError
	{
		if (args.peek(ARG_MIGRATE))
		{
			AIRMigrationSigner migrateSigner = null;
			if (!m_NEApp || (m_target != Target.DMG && m_target != Target.EXE))
				throw new UsageError("Migration certificate can only be applied to desktop native installers with native extensions.  Target: " + m_targetValue);

			args.accept(ARG_MIGRATE);

			migrateSigner = new AIRMigrationSigner();
			parseSigningOptions(migrateSigner);

			getPackager().setMigrationSigner(migrateSigner);
		}
	}

	/**
	 * detectTarget has already resolved -target, so here the pair is only skipped when it sits at
	 * this position.
	 */
	private void parseTarget() throws UsageError
	{
		if (args.peek(ARG_TARGET))
		{
			args.accept(ARG_TARGET);
			args.accept();
		}
	}

    /**
     * Records the choice through static IPAUtils calls rather than on the packager. Without the
     * option, ipa-app-store defaults to 'yes' and also marks the option as absent; other IPA
     * targets leave IPAUtils unchanged.
     */
    private void parseBitcodeOptions() throws UsageError
    {
        if (args.peek(ARG_EMBED_BITCODE))
        {
            if (m_target == Target.IPA)
            {
                args.accept(ARG_EMBED_BITCODE);
                String embedBitcodeValue = args.accept();
                // Unlike -hideAneLibSymbols, this match is case-sensitive, so 'Yes' is rejected.
                if (embedBitcodeValue.equals("yes"))
                {
                    IPAUtils.setEmbedBitcode("yes");
                }
                else if (embedBitcodeValue.equals("no"))
                {
                    IPAUtils.setEmbedBitcode("no");
                }
                else
                {
                    throw new UsageError("Option " + ARG_EMBED_BITCODE + " should be followed by a 'yes' or a 'no'.");
                }

				// Simulator targets accept and validate the option but then force 'no' with a
				// warning.
				if(m_targetValue.equals("ipa-test-interpreter-simulator")
					|| m_targetValue.equals("ipa-debug-interpreter-simulator"))
				{
					System.out.println("Warning: " + ARG_EMBED_BITCODE + " ignored. Not supported for this target");
					IPAUtils.setEmbedBitcode("no");
				}
            }
            else
            {
                throw new UsageError(ARG_EMBED_BITCODE + " option is not supported for this target");
            }
        }
        else if (m_target == Target.IPA && m_targetValue != null && m_targetValue.equals("ipa-app-store"))
        {
            IPAUtils.setEmbedBitcode("yes");
            IPAUtils.setEmbedBitcodeNotPresent(true);
        }

    }

    
	/**
	 * Returns true when it consumed one option, so loops like the one in parseNativeSigningOptions
	 * keep calling it. -tsa is refused up front for targets without timestamp support, and for IPA
	 * -provisioning-profile is handled here and set on the packager as a canonical file.
	 */
	@Override
	protected boolean cacheSigningOption(UCF.SigningOptions options) throws UsageError
	{
		// m_target is still null for -checkstore and top-level -migrate, so there -tsa passes
		// through to the base class.
		if ( m_target != null && ! m_target.supportsTimestamps() && args.peek("-tsa") )
		{
			throw new UsageError("-tsa option not supported");
		}
		if (m_target == Target.IPA && args.peek(ARG_PROVISIONING_PROFILE))
		{
			args.accept(ARG_PROVISIONING_PROFILE);
			try
			{
				getIPAPackager().setMobileProvisioningProfile(new File(args.accept()).getCanonicalFile());
				return true;
			}
			catch (IOException ie)
			{
				throw new UsageError("Error accessing provisioning profile: " + ie.getMessage());
			}
				
		}
		
		return super.cacheSigningOption(options);
	}

	/**
	 * Reads the signing options that follow the other package options. EXE and bundle targets
	 * cache them for native code signing after checking that the keystore file exists, APK and IPA
	 * sign the package with them, and Mac targets refuse them. APK and IPA fail when none are
	 * present.
	 */
	private void parseNativeSigningOptions() throws UsageError
	{
		if (signingOptionNext(args))
		{
			if (m_target == Target.EXE || m_target == Target.WIN_BUNDLE)
			{
				final UCF.SigningOptions nativeSigningOptions = cacheSigningOptions();

				if ( ! (new File(nativeSigningOptions.keyStoreFile).exists()))
				{
					throw new UsageError("Keystore file does not exist: " + nativeSigningOptions.keyStoreFile);
				}

				getNativePackager().setNativeSigningOptions(nativeSigningOptions);
			}
			else if (m_target == Target.APK)
			{
				parseSigningOptions(getPackager());
			}
			else if (m_target == Target.IPA)
			{
				if (m_targetValue.equals("ipa-test-interpreter-simulator")
				|| m_targetValue.equals("ipa-debug-interpreter-simulator"))
				{
					// Simulator builds are not signed: the options are consumed into a local
					// SigningOptions that is then dropped.
					UCF.SigningOptions options = new UCF.SigningOptions();
					while (cacheSigningOption(options))
						;
				}
				else
				{
					parseSigningOptions(getPackager());
				}
			}
			else if (m_target == Target.DMG || m_target == Target.APP_BUNDLE)
			{
				throw new UsageError("Native signing not supported on mac");
			}
			else
			{
				throw new UsageError("Found misplaced signing arguments");
			}
		}
		else
		{
			if (m_target == Target.APK)
				throw new UsageError("Signing options required to package APK");
			else if (m_target == Target.IPA)
				throw new UsageError("Signing options required to package IPA");
		}
	}

	/**
	 * Consumes every hidden option at the current position; they must sit directly after the
	 * command word.
	 */
	private void parseUndocumentedParams() throws UsageError
	{
		while (parseUndocumentedParam());
	}

	/**
	 * Consumes all remaining arguments as content. -C changes the base directory (the inherited
	 * cwd field) for the files after it, -e adds one file under an explicit path, -extdir adds a
	 * native extension directory, -platformsdk sets the device SDK, and anything else is a file or
	 * directory relative to cwd. At least one argument is required.
	 */
	private void parseFileAndPathArguments() throws UsageError
	{
		try
		{
			if (!args.peek())
				throw new UsageError("at least one file is required");

			while (args.peek())
			{
				if (args.peek("-C"))
				{
					args.accept();
					cwd = new File(args.accept());
				}
				else if (args.peek(ARG_PLATFORM_SDK))
				{
					args.accept();
					try
					{
						getAppPackager().setDeviceSDKDirectory(new File(args.accept()));
					}
					catch (InvalidInputException ex)
					{
						throw new UsageError(ex.getLocalizedMessage(), ERROR_INVALID_INPUT);
					}
				}
				else if (args.peek("-e"))
				{
					args.accept();
					// File then in-package path, consumed in that order because call arguments are
					// evaluated left to right.
					getPackager().addSourceWithPath(new File(args.accept()), args.accept());
				}
				else if (args.peek(ARG_EXTDIR))
				{
					args.accept();
					getAppPackager().addExtensionDir(new File(args.accept()).getAbsoluteFile());
				}
				else
				{
					getPackager().addSourceFileOrDir(new File(args.accept()), cwd);
				}
			}
		}
		catch (InvalidInputException ex)
		{
			throw new UsageError(ex.getLocalizedMessage());
		}
		catch (IllegalArgumentException e)
		{
			throw new UsageError(e.getLocalizedMessage());
		}
	}

	private void parseDescriptorAndFileset(File appXml) throws UsageError
	{
		if (m_target != Target.APK && m_target != Target.IPA && m_target != Target.AIRI && !m_signingApp)
			throw new UsageError("Signing options required to package from descriptor and fileset");
		
		if (m_target == Target.IPA)
		{
			((IPAPackager) getPackager()).setApplicationDescriptor(appXml);
			// Optional remote content URI
			if (args.next().startsWith("http://"))
				((IPAPackager) getPackager()).setRemoteContentURI(args.accept());
		}		
		else
		{
			getAppPackager().setApplicationDescriptor(appXml);
		}

		parseFileAndPathArguments();
	}

	/**
	 * A signed package is accepted only when converting it to another target; the air and airi
	 * targets, signing options and -Xdebug are each refused, tested in that order.
	 */
	private void parseAIRFile(File airFile) throws UsageError
	{
		if (m_target == Target.AIR)
			throw new UsageError("Found an AIR file as input. Expected an AIRI file or descriptor and some content");
		else if (m_target == Target.AIRI)
			throw new UsageError("Found an AIR file as input. Cannot package an AIR file as AIRI");
		else if (m_signingApp)
			throw new UsageError("Found signing arguments and an AIR file as input. AIR files are already signed");
		else if (m_debug)
			throw new UsageError("-Xdebug not supported with an AIR file as input. Repackage your AIR file with -Xdebug and use that instead");

		getAppPackager().setAIRFile(airFile);
	}

	/**
	 * An intermediate needs signing options unless the target is APK or IPA, which sign through
	 * parseNativeSigningOptions instead of setting m_signingApp.
	 */
	private void parseAIRIFile(File airiFile) throws UsageError
	{
		if (!m_signingApp && m_target != Target.APK && m_target != Target.IPA)
			throw new UsageError("An AIRI file was specified without signing arguments. AIRI files must be signed to be processed further");

		getAppPackager().setAIRIFile(airiFile);
	}

	private static String Adobe_patent_P817 = "AdobePatentId=\"P817\"";

	/**
	 * The target comes from the argument directly after -prepare: 'ext.ane' there gives ANE, while
	 * any other name, or a hidden option placed first, gives AIRI.
	 */
	private void parsePrepare() throws UsageError
	{
		args.accept(ARG_PREPARE);
		m_target = args.next().endsWith(".ane") ? Target.ANE : Target.AIRI;

		parseUndocumentedParams();
		parseOutput(getPackager(), m_target.getFileExtension());
		parseInput();
	}

	/**
	 * Signs an existing intermediate as air (the default), airn or ane. -target may sit after the
	 * signing options, where it is only skipped because detectTarget already read it.
	 */
	private void parseSign() throws UsageError
	{
		m_target = Target.AIR;
		detectTarget();

		// AIRI, APK, IPA and native targets are refused; the message shows the dotted extension,
		// e.g. '.apk'.
		if (m_target != Target.AIR && m_target != Target.AIRN && m_target != Target.ANE)
			throw new UsageError("Invalid target for -sign " + m_target.getFileExtension());

		args.accept(ARG_SIGN);
		parseSigningOptions(getPackager());

		if (args.peek(ARG_TARGET))
		{
			args.accept(ARG_TARGET);
			args.accept();
		}

		// The intermediate must exist; the output name follows it and gets the target's extension.
		File intermediateFile = new File(args.accept());
		if (!intermediateFile.exists())
			throw new UsageError("no such file " + intermediateFile.getPath());

		getPackager().setIntermediateFile(intermediateFile);
		parseOutput(getPackager(), m_target.getFileExtension());
	}

	private static String Adobe_patent_P851 = "AdobePatentId=\"P851\"";
	/**
	 * The resolved target; null until a command sets it. It decides which packager getPackager
	 * builds.
	 */
	private Target m_target;
	
	/**
	 * Signs an existing package with a migration signature and writes it with the 'air' extension.
	 * Subclass catches come before their parents, so an expired certificate reports 'certificate
	 * has expired' with 8 instead of the generic 9; bad input maps to 12 and I/O failures to 6.
	 */
	private void parseMigrate() throws UsageError
	{
		args.accept(ARG_MIGRATE);
		AIRMigrationSigner signer = new AIRMigrationSigner();
		parseSigningOptions(signer);
		File input = new File(args.accept());
		if (!input.exists())
			throw new UsageError("no such file " + input.getPath());
		signer.setInput(input);
		parseOutput(signer, "air");

		try
		{
			signer.sign();
		}
		catch (CertificateExpiredException ex)
		{
			throw new UsageError("certificate has expired", 8);
		}
		catch (CertificateNotYetValidException ex)
		{
			throw new UsageError("certificate is not yet valid", 8);
		}
		catch (CertificateException ex)
		{
			throw new UsageError("not an X509 code-signing certificate", 8);
		}
		catch (GeneralSecurityException ex)
		{
			throw new UsageError(ex.getMessage(), 9);
		}
		catch (InvalidInputException ex)
		{
			throw new UsageError(ex.getMessage(), ERROR_INVALID_INPUT);
		}
		catch (IOException ex)
		{
			throw new UsageError(ex.getMessage(), 6);
		}
	}

	/**
	 * No signer is given, so nothing is signed; 'valid password' is printed only if
	 * parseSigningOptions returns without throwing, and any failure is mapped to an exit code by
	 * run.
	 */
	private void parseCheckPass() throws UsageError
	{
		args.accept(ARG_CHECK_PASS);
		parseSigningOptions(null);
		System.err.println("valid password");
	}

	/**
	 * The optional name fields come first, in any order and each at most once. Key type, output
	 * file and password are then read by position. Validity and country are set inside the try
	 * because their setters may reject the value with IllegalArgumentException.
	 */
	private void parseCertificate() throws UsageError
	{
		String cn = null;
		String ou = null;
		String o = null;
		String c = null;
		String validityPeriod = null;

		args.accept(ARG_CERT);
		
		while (true)
		{
			if (args.peek("-cn"))
			{
				if (cn != null)
					throw new UsageError("-cn already specified");
				args.accept("-cn");
				cn = args.accept();
			}
			else if (args.peek("-ou"))
			{
				if (ou != null)
					throw new UsageError("-ou already specified");
				args.accept("-ou");
				ou = args.accept();
			}
			else if (args.peek("-o"))
			{
				if (o != null)
					throw new UsageError("-o already specified");
				args.accept("-o");
				o = args.accept();
			}
			else if (args.peek("-c"))
			{
				if (c != null)
					throw new UsageError("-c already specified");
				args.accept("-c");
				c = args.accept();
			}
			else if (args.peek("-validityPeriod"))
			{
				if (validityPeriod != null)
					throw new UsageError("-validityPeriod already specified");
				args.accept("-validityPeriod");
				validityPeriod = args.accept();
			}
			else
			{
				break;
			}
		}

		if (cn == null)
			throw new UsageError("-cn is required");

		String keyType = args.accept();
		try
		{
			m_creator.setKeyType(keyType);
		}
		catch (IllegalArgumentException e)
		{
			// Any key type the creator refuses gets this message, which names 2048-RSA as the
			// valid choice.
			throw new UsageError("key type not recognized: " + keyType + " -- valid type is 2048-RSA");
		}
		
		m_creator.setOutput(new File(args.accept()));
		m_creator.setPassword(args.accept());
		m_creator.setName(cn);
		if (ou != null)
			m_creator.setOrganizationalUnit(ou);
		if (o != null)
			m_creator.setOrganizationName(o);
		
		try
		{
			if (validityPeriod != null)
				m_creator.setValidity(validityPeriod);
			if (c != null)
				m_creator.setCountry(c);	
		}
		catch (IllegalArgumentException e)
		{
			throw new UsageError(e.getMessage());
		}
	}

	private AIRPackager getAIRPackager()
	{
		return (AIRPackager) getPackager();
	}
	
	/**
	 * Typed views of the single shared packager; each cast assumes m_target produced that class,
	 * and getIPAPackager is reached only after m_target has been set or checked to be IPA.
	 */
	private IPAPackager getIPAPackager()
	{
		return (IPAPackager) getPackager();
	}

	private ANEPackager getANEPackager()
	{
		return (ANEPackager) getPackager();
	}

	private NativePackager getNativePackager()
	{
		return (NativePackager) getPackager();
	}

	/**
	 * Delegates to the Target with m_arch; the assert states that a target must be chosen before
	 * any packager is built.
	 */
	private ADTPackager newPackager()
	{
		assert(m_target != null);
		return m_target.newPackager(m_arch);
	}

	/**
	 * Creates the packager on first use and returns that same one afterwards, so m_target and
	 * m_arch must be final before the first call; run closes it at the end.
	 */
	@Override
	protected ADTPackager getPackager()
	{
		if (m_packager == null)
			m_packager = newPackager();

		return m_packager;
	}

	private ApplicationPackager getAppPackager()
	{
		return (ApplicationPackager) getPackager();
	}

	private APKPackager getAPKPackager()
	{
		return (APKPackager) getPackager();
	}

	/**
	 * Default used when -arch is absent; only the APK and bundle targets read it.
	 */
	private String m_arch = "armv7";
	/**
	 * Raw -target text, with apk-emulator already turned into 'apk'; null when -target is absent.
	 */
	private String m_targetValue;
	/**
	 * Set by detectNEApp when any -extdir appears.
	 */
	private boolean m_NEApp = false;
	private CertificateCreator m_creator;
	/**
	 * True when signing options appear before -target; parseAIRFile, parseAIRIFile and
	 * parseDescriptorAndFileset use it to decide whether the input may be signed.
	 */
	private boolean m_signingApp = false;
	/**
	 * Stays 0 unless run catches a failure.
	 */
	private int m_exitCode = 0;
	private boolean m_debug;
	private ADTPackager m_packager;
	/**
	 * The argument array after run's rewrite, kept for the IPA relaunch.
	 */
	private String[] m_argv;
    /**
     * Set by -Xsdk; -Xplatformsdk requires a value ending in 'shell'.
     */
    private String m_targetSDK = null;    // aotretarget sdk for AOT compilation
	/**
	 * Output location for the -Xshell compile; -Xoutput replaces it.
	 */
	private File m_output = new File(".");
}
