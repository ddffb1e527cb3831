/*
 * Drives an iOS or tvOS simulator to install, uninstall and launch apps and to read an app's
 * version, by running external command-line tools and reading their output. The isXcode7 flag
 * picks one of two modes. In that mode, each operation is a single isb call with flag-style
 * arguments. Otherwise, simctl subcommands run against a device UDID, looked up by name in
 * deviceMap from "simctl list devices" output, and the device is booted first when its listed
 * state is not "Booted". Before any operation, callers must set the mode, the tool path, the SDK
 * path and the device type, because every command's environment is built from m_sdkPath.
 */
package com.adobe.air.ios;

import com.adobe.air.ADT;
import com.adobe.air.ADTDeviceOperations;
import com.adobe.air.ADTException;
import com.adobe.air.InvalidInputException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IOSSimulatorOperations implements ADTDeviceOperations
{
	
	/**
	 * setIOSSimulatorSDK accepts only a directory whose name starts with one of these two prefixes
	 * and ends with this suffix, such as "iPhoneSimulator9.3.sdk" or "AppleTVSimulator.sdk".
	 */
	private static final String SDK_DIR_PREFIX = "iPhoneSimulator";
	private static final String TV_SDK_PREFIX = "AppleTVSimulator";
	private static final String SDK_DIR_SUFFIX = ".sdk";
	private static final String DYLD_FALLBACK_FRAMEWORK_PATH_ENV = "DYLD_FALLBACK_FRAMEWORK_PATH";
	private static final String PRIVATE_FWK_PATH_WRT_DEVELOPER = "/Library/PrivateFrameworks";
	/**
	 * Resolved against the SDK directory itself, so it climbs six levels up from the .sdk folder
	 * before entering OtherFrameworks.
	 */
	private static final String OTHER_FRAMEWORK_REL_PATH = "/../../../../../../OtherFrameworks";
	/**
	 * Holds one device line parsed from the simctl device list; state is compared against the
	 * literal "Booted" to decide whether a boot is needed first.
	 */
	public class DeviceInfo
	{
		String UDID;
		String state;
	}
	
	private File m_isb = null;
	private File m_simctl = null;
	private File m_simulatorApp = null;
	private String m_sdkPath = null;
	private String m_deviceType = null;
	/**
	 * Besides choosing isb or simctl in every operation, this flag decides which field
	 * setSimulatorBridgePath fills, so it must be set before the tool path.
	 */
	public boolean isXcode7 = false;
	/**
	 * Working marker for parseInfoPlist: true once the CFBundleVersion key line has been seen, so
	 * the next line is read as the value.
	 */
	public boolean versionFound = false;
	/**
	 * Keyed by device name as printed by simctl. It is refilled by mapDeviceType before each
	 * simctl-mode operation; entries are overwritten but never cleared.
	 */
	protected HashMap<String, DeviceInfo> deviceMap = new HashMap<String, DeviceInfo> ();
	/**
	 * Names accepted verbatim by setIOSSimulatorDeviceType; any other name falls back to a
	 * default.
	 */
	protected Set<String> validSimulatorDeviceType = new HashSet<String>();
	/**
	 * Returns a new mutable list holding only the tool path for the current mode, and callers
	 * append the subcommand and its arguments. A fresh list is fetched for each command because
	 * each list is used by exactly one run. It throws when the matching tool path was never set.
	 */
	private List<String> getIOSSimulatorOperationCommand () throws InvalidInputException
	{
		List<String> command = new ArrayList<String>();
		
		if (isXcode7){
			if(null != m_isb) {
				command.add(m_isb.getAbsolutePath());
			} else {
				throw new InvalidInputException("isb path must be non-null"); 
			}
				}
		else {
			if(null != m_simctl) {
				command.add(m_simctl.getAbsolutePath());
			} else {
				throw new InvalidInputException("simctl path must be non-null"); 
			}
		}
		return command;
	}
	
	private String execCommandSafely (List<String> command) throws InterruptedException, IOException, ADTException
	{
		return execCommandSafely (command, false);
	}
	
	/**
	 * Runs a tool with DYLD_FALLBACK_FRAMEWORK_PATH built from the SDK location. For an SDK at
	 * A/B/C.sdk, the first entry is A/Library/PrivateFrameworks, followed by ":" and the
	 * OtherFrameworks directory only if that directory exists. It returns stdout, and treats any
	 * stderr output as failure unless told to ignore it.
	 */
	private String execCommandSafely (List<String> command, boolean ignoreStdErr) throws InterruptedException, IOException, ADTException
	{
		Map<String, String> env = new HashMap<String,String>();
		File sdkDir = new File(m_sdkPath);
		// Needs m_sdkPath set and at least two parent directories above it.
		StringBuffer fallbackFmwkPath = new StringBuffer (sdkDir.getParentFile().getParentFile().getAbsolutePath() + PRIVATE_FWK_PATH_WRT_DEVELOPER); 
		File otherFrameworksDir = new File(m_sdkPath + OTHER_FRAMEWORK_REL_PATH);
		if(otherFrameworksDir.exists()){
			fallbackFmwkPath.append( ":"  + otherFrameworksDir.getAbsolutePath());
		}
		
		env.put(DYLD_FALLBACK_FRAMEWORK_PATH_ENV, fallbackFmwkPath.toString());
		Process simLauncher = Utils.execSafely(null, command, true, env);
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		// Stdout is drained on a separate thread while stderr is drained on this one, so neither
		// pipe can fill and stall the child.
		Thread outEater = new com.adobe.ucf.Utils.OutputEater(simLauncher.getInputStream(), outBytes);
		outEater.start();
		new com.adobe.ucf.Utils.OutputEater(simLauncher.getErrorStream(), errBytes).run();
		// Joining before waitFor ensures outBytes holds the complete output before it is returned.
		outEater.join();
		simLauncher.waitFor();
		// The stderr text becomes the exception message; callers search it for "No such file or
		// directory" or "Invalid device state" to decide how to report or retry.
		if (!ignoreStdErr && errBytes.size() > 0)
		{
			throw new ADTException(errBytes.toString(), ADT.ERROR_DEVICE_ERROR);
		}
		return outBytes.toString("UTF-8");
	}
	/**
	 * Adding a name twice has no effect, since the set keeps one copy.
	 */
	public IOSSimulatorOperations() {
		validSimulatorDeviceType.add("iPhone 5");
		validSimulatorDeviceType.add("iPhone 4s");
		validSimulatorDeviceType.add("iPhone 5s");
		validSimulatorDeviceType.add("iPad Air");
		validSimulatorDeviceType.add("iPhone 6");
		validSimulatorDeviceType.add("iPhone 6s");
		validSimulatorDeviceType.add("iPhone 6s Plus");
		validSimulatorDeviceType.add("iPad Air");
		validSimulatorDeviceType.add("iPad Air 2");
		validSimulatorDeviceType.add("iPad Pro (9.7 inch)");
		validSimulatorDeviceType.add("iPad Pro (9.7 inch)");
		validSimulatorDeviceType.add("iPad Pro (12.9 inch)");
		validSimulatorDeviceType.add("iPhone 6 Plus");
		validSimulatorDeviceType.add("iPhone 7");
		validSimulatorDeviceType.add("iPhone 7 Plus");
		validSimulatorDeviceType.add("iPhone Retina (3.5-inch)");
		validSimulatorDeviceType.add("iPhone Retina (4-inch)");
		validSimulatorDeviceType.add("iPad Retina");
		validSimulatorDeviceType.add("iPhone");
		validSimulatorDeviceType.add("iPad");
		validSimulatorDeviceType.add("AppleTV 1080p");
	}
	/**
	 * Unzips the package into a temporary directory, checks that the executable includes i386,
	 * then installs the .app bundle with isb or simctl, booting the device first in simctl mode.
	 * ADTExceptions pass through unchanged, any other failure becomes "Failed to install", and the
	 * temporary directory is deleted in every case.
	 */
	@Override
	public void installApplication (File application) throws IOException, InvalidInputException, ADTException
	{
		if (application == null){
			throw new InvalidInputException ("Missing <ipa-file> ");
				}
		if (!application.exists()){
			throw new InvalidInputException ("Cannot find <ipa-file> " + application.getPath());
				}
		
		// unzip the ipa to a temp dir and then proceed
		File tempDir = Utils.createTempDirectory();
		try
		{
			//List & execute the command
			List<String> unzipCommand = new ArrayList<String>(Arrays.asList("unzip", "-uo", application.getAbsolutePath(), "-d", tempDir.getAbsolutePath()));
			// unzip's stderr is ignored here, so warnings do not abort the install; -uo overwrites
			// existing files without prompting.
			execCommandSafely(unzipCommand, true);
			// The .app bundle is the first entry of the Payload folder, whatever else the package
			// holds at its top. A package with no Payload throws and is reported as "Failed to install".
			File appDir = new File(tempDir, "Payload").listFiles()[0];
			if(!appDir.exists()) {
				throw new IOException("Invalid ipa file");
			}
			//lipo -info <appexe>  checking for i386 and exit with error if not present
			String [] tokens = appDir.getAbsolutePath().split("/");
			String executable = tokens[tokens.length-1].split("\\.")[0];
			File executableFile = new File (appDir + "/" + executable);
			String lipo = Utils.getSDKLibDir() + File.separator + "aot" + File.separator + "bin" + File.separator + "lipo" + File.separator + "lipo";
			List<String> lipoCommand = new ArrayList<String>(Arrays.asList(lipo, "-info", executableFile.getAbsolutePath()));
			try{
				Process lipoInfo = Utils.execSafely(null, lipoCommand);
				InputStream stdout = lipoInfo.getInputStream();
				BufferedReader reader = new BufferedReader (new InputStreamReader(stdout));
				// Every line lipo prints must mention i386; a single line without it rejects the
				// package.
				lipoInfo.waitFor();
				String line = "";
				while ((line = reader.readLine()) != null)
				{
					if(!line.contains("i386"))
					{
						// Only InterruptedException is caught just below, so this ADTException
						// reaches the outer handler and is rethrown as is.
						throw new ADTException("Application architecture is not supported on iOS simulator", ADT.ERROR_DEVICE_ERROR);
					}
				}
			} catch(InterruptedException e) {
				throw new ADTException("Could not verify Application Architecture", ADT.ERROR_INVALID_INPUT);
			}
			if (isXcode7)
			{
				List<String> command = getIOSSimulatorOperationCommand();
				command.add("-install");
				command.add("-apppath");
				command.add(appDir.getAbsolutePath());
				if(m_sdkPath != null)
				{
					command.add("-sdkpath");
					command.add(m_sdkPath);
				}
				execCommandSafely(command);
			}
			else
			{
				// Reloads the device list so both the UDID and the current state come from the
				// simulator at the time of the call.
				mapDeviceType();
				if (deviceMap.get(m_deviceType).state.equals("Booted")) {
					List<String> command = getIOSSimulatorOperationCommand();
					command.add("install");
					command.add(deviceMap.get(m_deviceType).UDID);
					command.add(appDir.getAbsolutePath());
					execCommandSafely(command);
				} else {
					// After boot, a fresh command list is needed because the previous one already
					// holds the boot arguments.
					List<String> command = getIOSSimulatorOperationCommand();
					command.add("boot");
					command.add(deviceMap.get(m_deviceType).UDID);
					execCommandSafely(command);
					command = getIOSSimulatorOperationCommand();
					command.add("install");
					command.add(deviceMap.get(m_deviceType).UDID);
					command.add(appDir.getAbsolutePath());
					execCommandSafely(command);
					}
			}
		}
		catch (ADTException adtEx)
		{
			throw adtEx;
		}
		catch (Exception e)
		{
			throw new ADTException("Failed to install " + application.getCanonicalPath(), ADT.ERROR_DEVICE_ERROR);
		}
		finally
		{
			// Runs after success and after both kinds of failure, so the unzipped copy never
			// outlives the call.
			Utils.deleteAll(tempDir);
		}
	}
	@Override
	public void installRuntime(File runtime) throws IOException,
	InvalidInputException, SDKDamagedException
	{
		throw new InvalidInputException("Runtime install/uninstall is not supported on ios-simulator");
	}
	
	/**
	 * In simctl mode, a booted device is first asked for the app's container; that call writes to
	 * stderr and throws when the app is absent, so uninstall runs only for installed apps. A
	 * device that is not booted is booted and the method calls itself, which reloads the device
	 * list and takes the booted path.
	 */
	@Override
	public void uninstallApplication (String appId) throws InvalidInputException, ADTException
	{
		if (appId == null || appId.equals("")){
			throw new InvalidInputException ("<app-id> must be of non-zero length");
		}
		
		try
		{
			if (isXcode7)
			{
				List<String> command = getIOSSimulatorOperationCommand();
				command.add("-uninstall");
				command.add("-appid");
				command.add(appId);
				if(m_sdkPath != null) {
					command.add("-sdkpath");
					command.add(m_sdkPath);
				}
				execCommandSafely(command);
			}
			else
			{
				mapDeviceType();
				if(deviceMap.get(m_deviceType).state.equals("Booted")) {
					List<String> command = getIOSSimulatorOperationCommand();
					command.add("get_app_container");
					command.add(deviceMap.get(m_deviceType).UDID);
					command.add(appId);
					String appPath = execCommandSafely(command);
					if(appPath != null) {
						command = getIOSSimulatorOperationCommand();
						command.add("uninstall");
						command.add(deviceMap.get(m_deviceType).UDID);
						command.add(appId);
						execCommandSafely(command);
					}	
				} else {
					List<String> command = getIOSSimulatorOperationCommand();
					command.add("boot");
					command.add(deviceMap.get(m_deviceType).UDID);
					execCommandSafely(command);
					uninstallApplication(appId);
				}
			}
		}
		catch (ADTException adtEx)
		{
			// The simctl error for a missing app is reported as "Application is not installed";
			// any other device error passes through.
			if (adtEx.toString().contains("No such file or directory")) {
			throw new ADTException("Application is not installed", ADT.ERROR_DEVICE_ERROR);
			} else {
				throw adtEx;
			}
		}
		catch (Exception e)
		{
			
			// Any non-ADT failure, such as an interrupted wait or an I/O error, is also reported
			// as not installed.
			throw new ADTException("Application is not installed", ADT.ERROR_DEVICE_ERROR);
		}
	}
	@Override
	public void uninstallRuntime() throws IOException, InvalidInputException
	{
		throw new InvalidInputException("Runtime install/uninstall not supported on ios-simulator");
	}
	/**
	 * The debugger port is ignored; launching goes through the one-argument form.
	 */
	@Override
	public void launchApplication(String appId, int debuggerPort)
	throws InvalidInputException, ADTException
	{
		launchApplication (appId);		
	}
	/**
	 * In simctl mode there are three paths. If the device is booted and the Simulator UI is not
	 * running, the device is shut down, the UI is opened on its UDID, and the app is launched. If
	 * the device is booted and the UI is running, the UI is opened and the app is launched. If the
	 * device is not booted, the UI is opened, the app's container is checked, and the app is
	 * launched.
	 */
	@Override
	public void launchApplication(String appId) throws InvalidInputException, ADTException
	{
		if (appId == null || appId.equals("")){
			throw new InvalidInputException ("<app-id> must be non-zero length");
		}
		
		try
		{
			if (isXcode7)
			{
				List<String> command = getIOSSimulatorOperationCommand();
				command.add("-launch");
				command.add("-appid");
				command.add(appId);
				if(m_sdkPath != null) {
					command.add("-sdkpath");
					command.add(m_sdkPath);
				}
				// The device type is passed only to isb; in simctl mode it selects the UDID
				// instead.
				if(m_deviceType != null) {
					command.add("-deviceType");
					command.add(m_deviceType);
				}
				execCommandSafely(command);
			}
			else
			{
				mapDeviceType();
				if (deviceMap.get(m_deviceType).state.equals("Booted")) {
					List<String> command = getIOSSimulatorOperationCommand();
					command.add("get_app_container");
					command.add(deviceMap.get(m_deviceType).UDID);
					command.add(appId);
					String appPath = execCommandSafely(command);
					if(appPath != null && !isSimulatorUIRunning()) {
						command = getIOSSimulatorOperationCommand();
						command.add("shutdown");
						command.add(deviceMap.get(m_deviceType).UDID);
						execCommandSafely(command);
						launchSimulatorUI();
						command = getIOSSimulatorOperationCommand();
						command.add("launch");
						command.add(deviceMap.get(m_deviceType).UDID);
						command.add(appId);
						execCommandSafely(command);
					} else {
						launchSimulatorUI();
						command = getIOSSimulatorOperationCommand();
						command.add("launch");
						command.add(deviceMap.get(m_deviceType).UDID);
						command.add(appId);
						execCommandSafely(command);
					}
				} else {
					launchSimulatorUI();
					List<String> command = getIOSSimulatorOperationCommand();
					command.add("get_app_container");
					command.add(deviceMap.get(m_deviceType).UDID);
					command.add(appId);
					String appPath = execCommandSafely(command);
					if(appPath != null) {
						command = getIOSSimulatorOperationCommand();
						command.add("launch");
						command.add(deviceMap.get(m_deviceType).UDID);
						command.add(appId);
						execCommandSafely(command);
					}
				}
			}
		}
		catch (ADTException adtEx)
		{
			// A missing app becomes InvalidInputException. An "Invalid device state" message
			// repeats the whole launch, with no limit on the number of attempts; other errors are
			// rethrown.
			if (adtEx.toString().contains("No such file or directory"))
			{
				throw new InvalidInputException("Application is not installed");
			}
			if (adtEx.toString().contains("Invalid device state"))
			{
				launchApplication (appId);
			}
			else
			{
				throw adtEx;
			}
		}
		catch (Exception e)
		{
			throw new ADTException("Failed to launch " + appId, ADT.ERROR_DEVICE_ERROR); 
		}
	}
	/**
	 * In isb mode, the raw stdout of -appversion is returned without trimming. In simctl mode, the
	 * version is read from the Info.plist inside the app's container; a device that is not booted
	 * is booted and the method calls itself.
	 */
	@Override
	public String getApplicationVersion (String appId) throws ADTException, InvalidInputException
	{
		String appVersion = null;
		if (appId == null || appId.equals("")) {
			throw new InvalidInputException ("<app-id> must be non-zero length");
		}
		try
		{
			if (isXcode7)
			{
				List<String> command = getIOSSimulatorOperationCommand();
				command.add("-appversion");
				command.add("-appid");
				command.add(appId);
				if(m_sdkPath != null) {
					command.add("-sdkpath");
					command.add(m_sdkPath);
				}
				appVersion = execCommandSafely(command);
			}
			else
			{
				mapDeviceType();
				if(deviceMap.get(m_deviceType).state.equals("Booted")){
					List<String> command = getIOSSimulatorOperationCommand();
					command.add("get_app_container");
					command.add(deviceMap.get(m_deviceType).UDID);
					command.add(appId);
					String infoPlistPath = execCommandSafely(command);
					// trim removes the trailing newline from simctl's output, so "/x/App.app\n"
					// becomes "/x/App.app/Info.plist".
					infoPlistPath = infoPlistPath.trim() + "/Info.plist";
					// appVersion is still null here, and stays null if the plist has no
					// CFBundleVersion key.
					appVersion = parseInfoPlist(infoPlistPath, appVersion);
				} else {
					List<String> command = getIOSSimulatorOperationCommand();
					command.add("boot");
					command.add(deviceMap.get(m_deviceType).UDID);
					execCommandSafely(command);
					return getApplicationVersion(appId);
				}
			}
		}
		catch (ADTException adtEx)
		{
			if (adtEx.toString().contains("No such file or directory"))
			{
				throw new InvalidInputException("Application is not installed");
			}
			else
			{
				throw adtEx;
			}
		}
		catch (Exception e)
		{
			throw new ADTException("Failed to find package " + appId, ADT.ERROR_DEVICE_ERROR); 
		}
		return appVersion;
	}
	
	/**
	 * Opens the Simulator app on the UDID of the current device type, waits for "open" to return,
	 * then sleeps two seconds before the simctl calls that follow. Failures are printed, not
	 * thrown. It needs m_simulatorApp set and the device type present in deviceMap.
	 */
	public void launchSimulatorUI()
	{
		String  simCommand = "";
		simCommand = simCommand + "open ";
		simCommand = simCommand + m_simulatorApp.getAbsolutePath();
		simCommand = simCommand + " --args -CurrentDeviceUDID ";
		simCommand = simCommand + deviceMap.get(m_deviceType).UDID;
		try{
			Process p = Runtime.getRuntime().exec(simCommand);
			p.waitFor();
			Thread.sleep(2000);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * pgrep -f matches against full command lines, so any printed line means a process from that
	 * fixed Simulator path exists. If running pgrep fails, the output stays empty and the result
	 * is false.
	 */
	public boolean isSimulatorUIRunning(){
		String command = "pgrep -fl /Applications/Simulator.app/Contents/MacOS/Simulator";
		StringBuffer output = new StringBuffer();
		try {
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
			BufferedReader reader = new BufferedReader (new InputStreamReader(p.getInputStream()));
			String line = "";
			while ((line = reader.readLine()) != null)
			{
				output.append(line);
			}
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		if (output.toString().isEmpty()){
			return false;
		} else {
			
			return true;	
		}
	}
	
	/**
	 * Any failure while reading, such as a missing file or a value line without ">", becomes a
	 * parse-error ADTException. If the key is never found, the appVersion passed in is returned
	 * unchanged.
	 */
	public String parseInfoPlist(String infoPlist, String appVersion) throws ADTException {
		File infoPlistFile = new File(infoPlist);
		try (BufferedReader reader = new BufferedReader (new FileReader(infoPlistFile))) {
			String line = "";
			// versionFound is an instance field, so it is cleared for each file read.
			versionFound = false;
			while ((line = reader.readLine()) != null )
			{
				// The version is read from the line after the one containing CFBundleVersion:
				// "<string>1.2.3</string>" gives "1.2.3".
				if (versionFound){
					String [] tokens = line.split(">");
					// Splitting "<string>1.2.3</string>" on ">" leaves "1.2.3</string" at index 1,
					// and splitting that on "<" keeps "1.2.3".
					String [] version = tokens[1].split("<");
					appVersion = version[0];
					break;
				}
				if (line.contains("CFBundleVersion")) {
					versionFound = true;
				}
			}
		}
		catch (Exception e) {
			throw new ADTException("Failed to parse infoPlist", ADT.ERROR_PARSE_ERROR);
		}
		
		return appVersion;
	}
	@Override
	public String getRuntimeVersion () throws IOException
	{
		// No runtime is installed on the simulator, so there is never a version to report.
		return null;
	}
	@Override
	public void listDevices() throws IOException
	{
		throw new InvalidInputException("List devices is not supported on ios-simulator");
	}
	
	/**
	 * Stores the path in m_isb or m_simctl according to isXcode7 at the time of the call, and
	 * checks that the file exists. If the mode is changed afterwards,
	 * getIOSSimulatorOperationCommand finds the other field unset.
	 */
	public void setSimulatorBridgePath(String simctlPath) throws IOException, InvalidInputException {
		if(simctlPath == null) {
			throw new InvalidInputException("simulator launch utility path must be non-null"); 
		}
		if (isXcode7) {
			m_isb =new  File(simctlPath);
			if(!m_isb.exists()) {
				throw new InvalidInputException("Could not locate isb");
			}
		}
		else {
			m_simctl = new File(simctlPath);
			if(!m_simctl.exists()) {
				throw new InvalidInputException("Could not locate simctl");
			}
		}			
}
	/**
	 * Used only by launchSimulatorUI to build the "open" command.
	 */
	public void setSimulatorAppPath(String simulatorApp) throws IOException, InvalidInputException{
		if(simulatorApp == null) {
			throw new InvalidInputException("simulator.app path must be non-null"); 
		}
		m_simulatorApp =new  File(simulatorApp);
		if(!m_simulatorApp.exists()) {
			throw new InvalidInputException("Could not locate simulator.app");
		}
	}
	
	
	
	/**
	 * Parses the device list line by line and stops at the first line containing "watchOS", so
	 * only devices listed before that are recorded. Each line is split at whitespace followed by
	 * "(": "  iPhone 6 (ABC) (Shutdown)" gives name "iPhone 6", UDID "ABC" and state "Shutdown".
	 * Lines without " (", such as section headers, are skipped. A later line with the same name
	 * replaces an earlier one, and errors are printed, leaving the map as filled so far.
	 */
	public void mapDeviceType(String command, HashMap<String, DeviceInfo> map) {
		try {
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
			BufferedReader reader = new BufferedReader (new InputStreamReader(p.getInputStream()));
			String line = "";
			while ((line = reader.readLine()) != null && !line.contains("watchOS"))
			{
				String [] tokens = line.split("\\s\\(");
				if (tokens.length < 2)
					continue;
				String deviceType = null;
				String UDID = null;
				String currentState = null;
				// "iPad Pro (9.7 inch)" and "iPad Pro (12.9 inch)" contain an extra " (",
				// so their device name spans the first two tokens.
				if(line.contains("iPad Pro (9.7 inch)") || line.contains("iPad Pro (12.9 inch)"))
				{
					// "iPad Pro (9.7 inch) (ABC) (Booted)" splits into "iPad Pro", "9.7 inch)",
					// "ABC)" and "Booted)", and the first two rejoin as "iPad Pro (9.7 inch)".
					deviceType = tokens[0].trim() + " (" + tokens[1].trim();
					UDID = tokens[2].replaceAll("\\)", "");
					currentState = tokens[3].replaceAll("\\)", "");
				}
				else
				{
					deviceType = tokens[0].trim();
					UDID = tokens[1].replaceAll("\\)", "");
					currentState = tokens[2].replaceAll("\\)", "");
				}
				DeviceInfo info = new DeviceInfo();
				info.UDID = UDID;
				info.state = currentState;
				map.put(deviceType, info);
			}
	}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always uses the simctl path, so it is only usable in simctl mode.
	 */
	public void mapDeviceType() {
		String command = m_simctl.getAbsolutePath() + " list devices";
		mapDeviceType(command, this.deviceMap);
	}
	/**
	 * Rejects null, missing and non-directory paths, and any directory whose name does not match
	 * the prefix and suffix rules; for example, "MacOSX.sdk" fails.
	 */
	public void setIOSSimulatorSDK(File sdk) throws InvalidInputException {
		if (sdk == null || !sdk.exists() || !sdk.isDirectory()) {
			throw new InvalidInputException("SDK should point to valid path.");
		}
		String sdkDirName = sdk.getName();
		if ((sdkDirName.startsWith(SDK_DIR_PREFIX) || sdkDirName.startsWith(TV_SDK_PREFIX) )
			&& sdkDirName.endsWith(SDK_DIR_SUFFIX)) {
			this.m_sdkPath = sdk.getAbsolutePath();
		} else {
			throw new InvalidInputException("SDK should point to valid path.");
		}
	}
	public void setIsXcode7(boolean xcode7) {
		this.isXcode7 = xcode7;
	}
	/**
	 * In simctl mode, "AppleTV 1080p" is rewritten to "Apple TV 1080p", the spelling used for the
	 * simctl device lookup. A null or unlisted name falls back by SDK path: the TV device name in
	 * the spelling for the current mode when the path contains "AppleTV", otherwise "iPhone 6".
	 * For example, "iPhone 8" with an iPhoneSimulator SDK gives "iPhone 6". The fallback reads
	 * m_sdkPath, so setIOSSimulatorSDK must be called first.
	 */
	public void setIOSSimulatorDeviceType(String deviceType) {
		if (deviceType != null && !isXcode7 && deviceType.equals("AppleTV 1080p")) {
			this.m_deviceType = "Apple TV 1080p";
		}
		else if (deviceType != null && validSimulatorDeviceType.contains(deviceType)) {
			this.m_deviceType = deviceType;
		} else {
			if (m_sdkPath.contains("AppleTV") && !isXcode7) {
				this.m_deviceType = "Apple TV 1080p";
			} else if (m_sdkPath.contains("AppleTV") && isXcode7) {
				this.m_deviceType = "AppleTV 1080p";
			} else {
				this.m_deviceType = "iPhone 6";
			}
		}
			
	}
}
