/*
 * Builds an application package from a descriptor, source files and native extensions, or
 * re-packages an existing .airi or .air file, writing into the stream supplied by the parent
 * packager. createPackage drives the whole run: it checks inputs, validates the descriptor,
 * resolves and verifies the required .ane files, writes the descriptor, the extension entries and
 * the sources, then finalizes the signature when signing, closes and renames the output, and may
 * send one analytics ping. For Apple targets the source walk keeps framework state in fields, so
 * that each framework's binary is handed to finalizeFrameworkSig when the walk leaves its
 * directory. Subclasses supply the validation parameters, the mimetype, the asset filter and the
 * platform hooks. All setters must run before createPackage.
 */
package com.adobe.air;

import com.adobe.air.apk.APKOutputStream;
import com.adobe.air.ipa.IPAUtils;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.ucf.UCFOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Packages an application (descriptor, sources, native extensions)
 * into an intermediate .airi or an installable final package.
 */
public abstract class ApplicationPackager extends ADTPackager
{
    /**
     * Stores the extension permission flags and the target platform; when IPAUtils reports tvOS,
     * the platform passed in is replaced by "appleTV-ARM".
     */
    protected ApplicationPackager(String subtype, String targetPlaform,
            boolean allowAppBundledExtensions,
            boolean allowDeviceBundledExtensions)
    {
        super(subtype);
        m_allowAppBundledExtensions = allowAppBundledExtensions;
        m_allowDeviceBundledExtensions = allowDeviceBundledExtensions;
        this.m_targetPlatform = targetPlaform;
        
        if (IPAUtils.getTargetPlatform().equals("tvOS"))
            this.m_targetPlatform = "appleTV-ARM";

    }
    
    @Override
    public void createPackage() throws GeneralSecurityException, InvalidInputException,
    IOException
    {
        // Clears the sent flag, so each packaging run may send at most one ping at the end.
        ADTAnalytics.resetPingSent();
        reportProgress(0);
        
        if (this.getOutput() == null)
            throw new IllegalStateException("output not set");
        
         // Valid inputs are either an .air or .airi file, or a descriptor together with at least
         // one source.
         if (this.m_airFile == null && this.m_airiFile == null
                && (m_applicationDescriptorFile == null || getSources().isEmpty()))
            throw new IllegalStateException("inputs not set");
        
        getADTStream().setPackager(this);
        
        // Any loose source selects the build-from-sources path; with no sources, an input package
        // is copied instead.
        if (!this.getSources().isEmpty())
        {
            // The descriptor must be parsed first, because processExtensions reads its required
            // extensions, namespace and root SWF version, and addSpecialFiles writes it to the
            // stream.
            validateApplicationDescriptor();

            if (getApplicationDescriptor() != null) {
                ADTAnalytics.m_appIdWinNative = getApplicationDescriptor().id();
            }

            processExtensions();
            addSpecialFiles();
            // Signatures are checked after the extensions are chosen and before any of their
            // entries are copied, so an unsigned .ane stops packaging before it is written.
            validateExtensionSignatures();
            addExtensions();
            
            // FOR IOS, Individually add FRAMEWORKS
            if (this.m_targetPlatform == "iPhone-ARM"
                    || this.m_targetPlatform == "iPhone-x86"
                    || this.m_targetPlatform == "appleTV-ARM"
                    || this.m_targetPlatform == "appleTV-x86") {
                
                // The framework tracking below relies on all entries of one framework arriving one
                // after another; a path that does not contain the current directory name closes
                // that framework.
                for (String zipPath : getSources().keySet()) {

                    // For example, "Frameworks/Foo.framework/Foo" splits to ["Frameworks",
                    // "Foo.framework", "Foo"], so pathSegments[1] is the framework directory and
                    // pathSegments[2] is the entry inside it.
                    String pathSegments[] = zipPath.split("/");
                    File inputFile = getSources().get(zipPath);
                    
                    // Leaving a framework directory: the binary held back for it is finalized, and
                    // the tracking state is cleared.
                    if( m_currentFrameworkDirectory != null ){
                        if(!zipPath.contains(m_currentFrameworkDirectory) ) {
                            getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile);
                            m_isFrameworkDirectory = false;
                            m_currentFrameworkDirectory = null;
                        }
                    }
                    // A .dylib under Frameworks/ is signed on its own at once and skips the
                    // addFile call at the end of the loop.
                    if(zipPath.contains("Frameworks/") && zipPath.contains(".dylib"))
                    {
                        m_frameworkBinaryFile = inputFile;
                        m_frameworkBinaryPath = zipPath;
                        getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile);
                        m_frameworkBinaryFile = null;
                        m_frameworkBinaryPath = null;
                        continue;
                    }
                    else
                    {
                        
                        if( m_currentFrameworkDirectory != null ){
                            if(!zipPath.contains(m_currentFrameworkDirectory)) {
                                getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile);
                                m_isFrameworkDirectory = false;
                                m_currentFrameworkDirectory = null;
                            }
                        }
                        
                        // The first path containing ".framework" opens tracking with the second
                        // path segment; "Frameworks/Foo.framework/Info.plist" gives
                        // "Foo.framework", while "Frameworks/Sub/Bar.framework/Bar" gives "Sub",
                        // which lacks ".framework", so tracking is undone.
                        if(zipPath.contains(".framework") && !m_isFrameworkDirectory)
                        {
                            m_isFrameworkDirectory = true;
                            m_currentFrameworkDirectory = pathSegments[1];
                            if(!m_currentFrameworkDirectory.contains(".framework")) {
                                m_isFrameworkDirectory = false;
                                m_currentFrameworkDirectory = null;
                            }
                        }
                        
                        if(m_isFrameworkDirectory) {
                            if(pathSegments.length <2)
                                throw new InvalidInputException(".framework doesn't have an executable binary.");
                            // The binary is the entry whose name occurs in the directory name; for
                            // "Frameworks/Foo.framework/Foo", "Foo.framework" contains "Foo", so
                            // the file is held back and only handed over when the framework is
                            // finalized.
                            if(pathSegments[1].contains(".framework") && pathSegments[1].contains(pathSegments[2]) )
                            {
                                m_frameworkBinaryFile = inputFile;
                                m_frameworkBinaryPath = zipPath;
                                continue;
                            }
                        }
                        
                        // Headers and Modules entries inside the open framework are left out of
                        // the package.
                        if (m_currentFrameworkDirectory != null 
                                && (zipPath.contains("Headers") 
                                        || zipPath.contains("Modules")) 
                                && zipPath.contains(m_currentFrameworkDirectory) 
                                && m_isFrameworkDirectory)
                            continue;
                        
                        // Reads the framework's bundle identifier and then still lets the plist
                        // itself be added below; the first 8 bytes decide whether it is parsed as
                        // a binary plist.
                        if(zipPath.contains("Info.plist") && m_isFrameworkDirectory){
                            frameworkId = null;
                            try{
                                RandomAccessFile rar = new RandomAccessFile( inputFile, "r" );
                                byte[] headerbuffer = new byte[8];
                                rar.read(headerbuffer);
                                rar.seek(0);
                                byte[] infoPlistContent = new byte[(int)rar.length()];
                                rar.readFully(infoPlistContent);
                                String header = new String(headerbuffer);
                                rar.close();
                                if(header.startsWith("bplist00")) {
                                    PListParser.parse(infoPlistContent);
                                    frameworkId = PListParser.identifier;
                                }
                            }catch(Exception e){
                                // Any read or parse failure of the binary form is reported as an
                                // InvalidInputException.
                                throw new InvalidInputException("Cannot Parse InfoPlist");
                            }
                            
                            // Text fallback: the line after the one naming CFBundleIdentifier is
                            // cut between its first '>' and the next '<', so
                            // "<string>x.y</string>" gives "x.y".
                            if(frameworkId == null) {
                                boolean found = false;
                                BufferedReader br   = new BufferedReader(new FileReader(inputFile));
                                String line = "";
                                while((line = br.readLine()) != null){
                                    
                                    if(found == true) {
                                        String []part1 = line.split(">");
                                        String []part2 = part1[1].split("<");
                                        
                                        frameworkId = part2[0];
                                        break;
                                    }
                                    
                                    if(line.contains("CFBundleIdentifier"))
                                        found = true;
                                }
                                br.close();
                            }
                            // The identifier is passed on even when neither reading found one, so
                            // it may be null.
                            getStream().setFrameworkIdentifier(frameworkId);
                        }
                    }
                    // Every entry not skipped above goes through validateAssetFile, which accepts
                    // all paths unless a subclass overrides it.
                    if (validateAssetFile(
                            getApplicationDescriptor(), zipPath))
                        getStream().addFile(inputFile, zipPath,
                                m_sign);
                }

            } else {
                for (String zipPath : getSources().keySet()) {
                    File inputFile = getSources().get(zipPath);
                    if (validateAssetFile(
                            getApplicationDescriptor(), zipPath))
                        getStream().addFile(inputFile, zipPath,
                                m_sign);
                }
            }
            // A framework whose entries came last in the walk is still open here and is finalized
            // now.
            if( m_currentFrameworkDirectory != null ){
                getStream().finalizeFrameworkSig(m_frameworkBinaryPath, m_frameworkBinaryFile);
                m_isFrameworkDirectory = false;
                m_currentFrameworkDirectory = null;
            }

        }
        else
        {
            ZipFile airFile;
            String mimetype;
            // When both input files are set, the .airi file wins, and the mimetype recorded for
            // the copy matches that input.
            if (this.m_airiFile != null)
            {
                airFile = new ZipFile(m_airiFile);
                mimetype = "application/vnd.adobe.air-application-intermediate-package+zip";
            }
            else if (this.m_airFile != null)
            {
                airFile = new ZipFile(m_airFile);
                mimetype = "application/vnd.adobe.air-application-installer-package+zip";
            }
            else
            {
                throw new IllegalStateException("inputs not set");
            }
            // The mimetype entry comes from getMimetype, which is null at this level and is given
            // a value by subclasses.
            getADTStream().addMimeTypeFile(this.getMimetype(), true);
            getADTStream().addAIRFile(airFile, mimetype, this.m_targetPlatform, null);
            // Take the application descriptor read from the input package.
            m_applicationDescriptor = getADTStream().getApplicationDescriptor();

            if (getApplicationDescriptor() != null) {
                ADTAnalytics.m_appIdWinNative = getApplicationDescriptor().id();
            }

            // Closed only after addAIRFile has read every entry it needs.
            airFile.close();
        }
        
        // The signature must be finalized before the stream is closed, and the output is renamed
        // only after it is closed.
        if (this.m_sign)
                this.getStream().finalizeSig();
        getStream().close();

        renameOutput();

        reportProgress(100);

        // The analytics fields depend on the stream type: an APK stream reports its config type,
        // an AIR stream reports "air" when signed and "airi" when unsigned, and any other stream
        // sends nothing.
        UCFOutputStream stream = getStream();
        boolean sendanalytics = true;
        String packaging = "";
        String appId = "";
        if(stream instanceof APKOutputStream)
        {
            ApplicationDescriptor ade = ((APKOutputStream)(stream)).getApplicationDescriptor();
            if(ade != null)
                appId = ade.id();
            packaging = ((APKOutputStream)(stream)).getConfigType();
        }
        else if(stream instanceof AIROutputStream)
        {
            ApplicationDescriptor ade = ((AIROutputStream)(stream)).getApplicationDescriptor();
            if(ade != null)
                appId = ade.id();
            packaging = m_sign?"air" : "airi";
        }
        else
        {
            sendanalytics = false; // Dont send analytics in case something different
            packaging = "";
            appId = "";
        }
        
        if(sendanalytics)
        {
            // See if the analytics tracking is disabled.
            String noadtpingProp = System.getenv("AIR_NOADTPING");
            // Opting out needs only the substring "true", so a value such as "untrue" also
            // suppresses the ping.
            if(noadtpingProp == null || noadtpingProp.indexOf("true") == -1) // opt out if the var contains "true"
            {
                // Send a ping only if not already sent
                if (ADTAnalytics.isPingSent() == false)
                {
                    ADTAnalytics pinger = new ADTAnalytics();
                    pinger.prepareAndSendADTPing(appId, packaging);
                }        
            }
        }
    }

    /**
     * Reports progress on a 0 to 100 scale, and does nothing when no listener is set.
     */
    private void reportProgress(int percent)
    {
        Listener listener = m_listener;
        if (listener != null)
            listener.progress(percent, 100);
    }

    /**
     * Parses the descriptor file with iOS handling when IPAUtils reports iOS or tvOS, then
     * validates it against the subclass parameters and the current source map.
     */
    protected void validateApplicationDescriptor()
            throws DescriptorValidationException
    {
        boolean isiOS = IPAUtils.getTargetPlatform().equals("tvOS")
                || IPAUtils.getTargetPlatform().equals("iOS");
        m_applicationDescriptor = new ApplicationDescriptor(
                m_applicationDescriptorFile, m_validate, isiOS);
        getApplicationDescriptor().validate(
                getValidationParams(m_applicationDescriptor), getSources());
    }

    protected abstract ApplicationDescriptor.ValidationParams getValidationParams(
            ApplicationDescriptor appDescriptor);

    /**
     * For each required extension id, the available .ane files are scanned in list order, and the
     * first one with that id that passes the platform, namespace and SWF version checks is used.
     * Every file scanned for an id is then dropped from m_availableExtensions, including files
     * with other ids, so the first of those that suits the platform is kept in aneCache and
     * searched first for its id.
     */
    protected void processExtensions() throws IOException,
            DescriptorValidationException, InvalidInputException
    {
        // Directories from AIR_EXTENSION_PATH are added to the candidates before any id is
        // resolved.
        processAirExtensionPath();

        Set<String> extIds = m_applicationDescriptor.getRequiredExtensions();
        // With no required extensions the permission flags are never checked, so targets that
        // forbid extensions still package normally.
        if (extIds == null || extIds.size() == 0)
            return;

        if (m_allowAppBundledExtensions == false
                && m_allowDeviceBundledExtensions == false)
            throw new InvalidInputException(
                    "Native extensions are not allowed for the current target.");


        HashMap<String, ANEFile> aneCache = new HashMap<String, ANEFile>();

        // Both versions are computed once and compared against every chosen extension.
        int cAppRootSWFVersion = m_applicationDescriptor.getApplicationRootSWFVersion(this.getSources());

        int cAppNSVersion = ApplicationDescriptor.GetAPIVersionForNSURI(m_applicationDescriptor
                .getNamespaceURI());

        for (String id : extIds)
        {
            ANEFile foundANE;
            if (aneCache.containsKey(id))
            {
                // The cached file is searched first, through the same checks as any other.
                foundANE = aneCache.get(id);
                m_availableExtensions.add(0, foundANE.getFile());
            }

            boolean foundANEForId = false;
            List<File> processedExtensions = new LinkedList<File>();
            for (File f : m_availableExtensions)
            {
                ANEFile ane = new ANEFile(f);
                processedExtensions.add(f);

                if (!id.equals(ane.id()))
                {
                    // Keeps the first file seen for each id that the platform check below passes.
                    if (aneCache.containsKey(ane.id()) == false && (m_targetPlatform == "ALL"
                            || ane.supportsPlatform(m_targetPlatform, m_allowAppBundledExtensions, m_allowDeviceBundledExtensions)
                            || ane.supportsPlatform(ANEFile.DEFAULT_PLATFORM, m_allowAppBundledExtensions, m_allowDeviceBundledExtensions)))
                        aneCache.put(ane.id(), ane);
                    continue;
                }

                boolean supportsTargetPlatform = ane
                        .supportsPlatform(m_targetPlatform,
                                m_allowAppBundledExtensions,
                                m_allowDeviceBundledExtensions);
                boolean supportsDefaultPlatform = ane.supportsPlatform(
                        ANEFile.DEFAULT_PLATFORM, m_allowAppBundledExtensions,
                        m_allowDeviceBundledExtensions);

                // The platform "ALL" accepts any file with the right id; otherwise the file needs
                // either the target or the default platform.
                if (m_targetPlatform != "ALL" && !supportsTargetPlatform && !supportsDefaultPlatform)
                    continue;

                if (!supportsTargetPlatform)
                    System.out.println(
                            "Warning: Using default implementation for native extension '"
                                    + id + "'");

                // For example, an application namespace that maps to version 20 rejects an
                // extension whose namespace maps to 22; such a failure stops packaging, and later
                // files with the same id are not tried.
                if (cAppNSVersion < ane.getDescriptor().getAPIVersionForExtensionNS())
                    throw new InvalidInputException(
                            "Included native extension '"
                                    + id
                                    + "' specifies namespace '"
                                    + ane.getDescriptor().getNamespaceURI()
                                    + "' which is greater than the application namespace: "
                                    + m_applicationDescriptor.getNamespaceURI());

                // The SWF limit is read for the same platform whose files addExtensions later
                // copies.
                String platformToCheck = supportsTargetPlatform ? m_targetPlatform : ANEFile.DEFAULT_PLATFORM;
                int cExtMaxSWFVersion = ane.getMaxSWFVersion(platformToCheck);

                if (cExtMaxSWFVersion > cAppRootSWFVersion)
                    throw new InvalidInputException(
                            "Included native extension '"
                                    + id
                                    + "' includes a SWF version "
                                    + cExtMaxSWFVersion
                                    + " which is greater than the version of the root SWF of this application: "
                                    + cAppRootSWFVersion);

                // The first file that passes every check is used, and the scan for this id ends.
                m_extensions.add(ane);
                foundANEForId = true;
                break;

            }
            // A file with the right id that fails only the platform test is skipped, so this error
            // means no candidate passed.
            if (!foundANEForId)
                throw new InvalidInputException(
                        "An implementation for native extension '"
                                + id
                                + "' required by the application was not found for the target platform.");
            // Drops every file scanned for this id, not only the match; files with other ids that
            // suit the platform stay reachable through aneCache.
            m_availableExtensions.removeAll(processedExtensions);
        }
    }

    /**
     * Does nothing when validateExtensions() is false; otherwise every chosen .ane must be signed
     * and must pass the external tool check.
     */
    private void validateExtensionSignatures() throws IOException,
            InvalidInputException
    {
        if(!validateExtensions())
            return;
        for (ANEFile ane : m_extensions)
        {
            if (!ane.isSigned())
                throw new InvalidInputException(ane.getFile()
                        .getCanonicalPath() + " is not signed.");

            invokeANESignatureValidation(ane.getFile().getCanonicalPath());
        }
    }

    /**
     * Copies each chosen extension's entries for its target or default platform under
     * "META-INF/AIR/extensions/<id>/", keeping the file permissions taken from the central
     * directory.
     */
    protected void addExtensions() throws IOException,
            DescriptorValidationException, InvalidInputException
    {
        for (ANEFile ane : m_extensions)
        {
            boolean supportsTargetPlatform = ane.supportsPlatform(m_targetPlatform,
                    m_allowAppBundledExtensions, m_allowDeviceBundledExtensions);

            // Repeats the platform choice made in processExtensions, so the copied files match the
            // SWF version that was checked there.
            String platformToCheck = (supportsTargetPlatform)
                    ? m_targetPlatform : ANEFile.DEFAULT_PLATFORM;

            ANEFile.ZipEntryIterator iter = ane
                    .getFilesForPlatform(platformToCheck);
            ZipFile zipFile = iter.getZipFile();
            CentralDirectoryReader cdr = new CentralDirectoryReader(zipFile);

            for (ZipEntry zipEntry : iter)
            {
                String entryPath = zipEntry.getName();

                // The reader has to be positioned on this entry so that getPermissions returns
                // this entry's permissions.
                if (!cdr.searchHeader(entryPath) )
                    throw new IOException("Could not find entry for " +
                            entryPath + "in ZIP file central directory");

                getADTStream().addFileFromZipEntry(zipEntry,
                        iter.getZipFile(),
                        "META-INF/AIR/extensions/" + ane.id() + "/" +
                                zipEntry.getName(), cdr.getPermissions());
            }

            if(cdr != null)
            {
                cdr.close();
            }
        }
    }

    /**
     * Unlike addExtensionDir, missing or non-directory entries here are skipped silently; on Unix,
     * "a:b" yields the directories "a" and "b".
     */
    private void processAirExtensionPath() throws InvalidInputException
    {
        String extpath = System.getenv("AIR_EXTENSION_PATH");
        if (extpath != null)
        {
            String[] extdirs = extpath.split(File.pathSeparator);
            for (String extdir : extdirs)
            {
                extdir = extdir.trim();
                File f = new File(extdir);
                if (f.exists() == false || f.isDirectory() == false)
                    continue;
                addExtensionDir(f);
            }
        }
    }

    /**
     * Runs the SDK's naip tool with -validateAneSignature, adding ".exe" to the name on Windows,
     * and turns its exit code into success or an InvalidInputException.
     */
    private void invokeANESignatureValidation(String anePath)
            throws IOException, SDKDamagedException, InvalidInputException
    {
        boolean isWin = System.getProperty("os.name").startsWith("Win");
        String toolPath = Utils.getSDKLibDir() + File.separator + "nai" + File.separator + "bin"+ File.separator
                + ("naip" + (isWin ? ".exe" : ""));
        File tool = new File(toolPath);

        if (!tool.exists())
            throw new SDKDamagedException(tool.getPath());

        List<String> command = new ArrayList<String>(6);
        command.add(tool.getAbsolutePath());
        // A runtime directory that was set is passed with -runtime and must exist; otherwise the
        // SDK's own runtimes directory must exist, although it is not passed to the tool.
        if (m_runtimeDir != null)
        {
            command.add("-runtime");
            command.add(m_runtimeDir.getAbsolutePath());
            if (!m_runtimeDir.exists())
            {
                throw new InvalidInputException(
                        "Runtime directory doesn't exist: " +
                                m_runtimeDir.getAbsolutePath());
            }
        }
        else
        {
            File runtimesDir = new File(Utils.getSDKLibDir().getParent(),
                    "runtimes");
            if (!runtimesDir.exists())
                throw new SDKDamagedException("runtimes/");

        }

        command.add("-validateAneSignature");
        command.add(anePath);

        try
        {
            Process toolProcess = Utils.execSafely(null, command);
            ByteArrayOutputStream processOutputBytes = new ByteArrayOutputStream();
            ByteArrayOutputStream processErrorOutputBytes = new ByteArrayOutputStream();
            // stdout is read on its own thread while stderr is read here, so neither pipe fills up.
            Thread outputEater = new com.adobe.ucf.Utils.OutputEater(toolProcess.getInputStream(),
                    processOutputBytes);
            outputEater.start();
            new com.adobe.ucf.Utils.OutputEater(toolProcess.getErrorStream(),
                    processErrorOutputBytes).run();
            outputEater.join();
            toolProcess.waitFor();

            // Both streams are joined into one text, so that error messages show everything the
            // tool printed.
            String processOutput = processOutputBytes.toString("UTF-8") + " "
                    + processErrorOutputBytes.toString("UTF-8");

            // Exit code 0 passes, codes 2 and 6 are reported as a missing valid and trusted
            // signature, and any other code as a failed check.
            switch (toolProcess.exitValue())
            {
                case 0:
                    return;
                case 6:
                case 2:
                    throw new InvalidInputException(anePath
                            + " does not contain a valid and trusted signature. " +
                            processOutput);
                default:
                    throw new InvalidInputException(
                            "Unable to verify ANE signature for "
                                    + anePath
                                    + ". Tool exited with error "
                                    + toolProcess.exitValue()
                                    + ". Tool output was: \n" + processOutput);
            }
        }
        catch (InterruptedException e)
        {
            // An interruption is turned into an IOException, so callers handle a single failure
            // type.
            throw new IOException("ANE signature validation was interrupted.");
        }
    }

    /**
     * Does nothing at this level; like the other empty protected hooks below, it exists to be
     * overridden.
     */
    protected void setPackageConfiguration(String config)
    {
    }

    protected void setForOutgoingDebuggingConnection(String inHost, int inPort)
            throws IOException
    {
    }

    protected void setPreloadSWFPath(String inPath)
    {
    }

    protected void setForIncomingDebuggerConnection(int inPortToListenOn)
            throws IOException
    {
    }

    /**
     * Writes the descriptor, signed or unsigned to match m_sign; it runs after processExtensions
     * and before any source file is written.
     */
    protected void addSpecialFiles() throws IOException
    {
        getADTStream().addApplicationDescriptor(m_applicationDescriptor,
                m_sign);
    }

    public void setDebug(boolean debug)
    {
        m_debug = debug;
    }

    protected void setRuntimeDir(File runtimeDir)
    {
        m_runtimeDir = runtimeDir;
    }

    @Override
    public void setIntermediateFile(File inputFile)
    {
        // An intermediate input always means an .airi file here.
        setAIRIFile(inputFile);
    }

    /**
     * Specifies the AIR intermediate (AIRI) file as the input for this packaging process.
     */
    public void setAIRIFile(File airiFile)
    {
        // An input file and loose sources exclude each other; addSourceWithPath only rejects an
        // .airi input, and when sources sit alongside an .air file, createPackage builds from the
        // sources.
        if (!this.getSources().isEmpty())
            throw new IllegalStateException("sources already added");
        this.m_airiFile = airiFile;
    }

    /**
     * Specifies the AIR installer file as the input for this packaging process.
     */
    public void setAIRFile(File airFile)
    {
        if (!this.getSources().isEmpty())
            throw new IllegalStateException("sources already added");
        this.m_airFile = airFile;
    }

    @Override
    public void addSourceWithPath(File f, String archivePath)
    {
        if (this.m_airiFile != null)
            throw new IllegalStateException(".airi input already set");
        // Only relative archive paths are accepted, and each one passes through the platform
        // Unicode normalization before it is stored.
        if (archivePath.startsWith("/"))
            throw new IllegalArgumentException("absolute path");
        super.addSourceWithPath(f, Utils.performPlatformUnicodePathNormalization(archivePath));
    }

    public void setApplicationDescriptor(File applicationDescriptor)
    {
        this.m_applicationDescriptorFile = applicationDescriptor;
    }
    
    public void setDescriptor(File applicationDescriptor)
    {
        this.setApplicationDescriptor(applicationDescriptor);
    }

    public ApplicationDescriptor getApplicationDescriptor()
    {
        return m_applicationDescriptor;
    }

    /**
     * The listener is also handed to the stream, so the stream receives the same listener.
     */
    public void setListener(Listener listener)
    {
        this.m_listener = listener;
        this.getADTStream().setListener(listener);
    }

    /**
     * Collects only files ending in ".ane" directly inside the directory, without recursion;
     * calling it twice for the same directory adds them twice.
     */
    public void addExtensionDir(File extdir) throws InvalidInputException
    {
        if (extdir.exists() && extdir.isDirectory())
        {
            for (File f : extdir.listFiles())
            {
                if (f.getName().endsWith(".ane"))
                    m_availableExtensions.add(f);
            }
        }
        else
        {
            throw new InvalidInputException(extdir.getPath()
                    + " is not a valid directory.");
        }
    }

    /**
     * Does nothing here; like the next two setters, it accepts the value for subclasses that need
     * it.
     */
    public void setDeviceSDKDirectory(File deviceSDKDir)
            throws InvalidInputException
    {
    }

    public void setAIRDownloadURL(String airDownloadURL)
    {
    }

    public void setArch(String arch)
    {
    }

    public void setAllowAppBundledExtensions(boolean value)
    {
        // Must be set before createPackage, because processExtensions and addExtensions read it.
        m_allowAppBundledExtensions = value;
    }

    public void setAllowDeviceBundledExtensions(boolean value)
    {
        m_allowDeviceBundledExtensions = value;
    }

    /**
     * Returns the live list of chosen extensions, which stays empty until processExtensions has
     * run.
     */
    public List<ANEFile> getExtensions()
    {
       return m_extensions;
    }
    protected String getMimetype()
    {
        return null;
    }

    /**
     * Accepts every path by default; subclasses override it to filter assets for their target.
     */
    protected boolean validateAssetFile(ApplicationDescriptor appDescriptor,
            String filepath) throws InvalidInputException
    {
        return true;
    }

    protected ApplicationDescriptor m_applicationDescriptor = null;
    protected File m_applicationDescriptorFile;
    protected File m_airiFile;
    protected File m_airFile;
    protected boolean m_debug = false;
    protected File m_runtimeDir = null;
    /**
     * Candidate .ane files; processExtensions removes the files it scans and may put a cached one
     * back at the front.
     */
    private List<File> m_availableExtensions = new LinkedList<File>();
    /**
     * Extensions chosen by processExtensions, in the order of the descriptor's required ids.
     */
    private List<ANEFile> m_extensions = new LinkedList<ANEFile>();
    private boolean m_allowAppBundledExtensions;
    private boolean m_allowDeviceBundledExtensions;
    /**
     * "ALL" turns off the platform filtering of extension candidates.
     */
    protected String m_targetPlatform = "ALL";
    protected Listener m_listener;
    /**
     * Binary held back for the open framework until finalizeFrameworkSig is called.
     */
    protected String m_frameworkBinaryPath = null;
    protected File m_frameworkBinaryFile = null;
    /**
     * Framework walk state: true while paths belong to the directory named in
     * m_currentFrameworkDirectory.
     */
    protected boolean m_isFrameworkDirectory = false;
    protected String m_currentFrameworkDirectory = null;
    /**
     * Bundle identifier read from the last framework Info.plist.
     */
    private String frameworkId = null;
    protected static final boolean ALLOW_APP_BUNDLED_EXTENSIONS = true;
    protected static final boolean ALLOW_DEVICE_BUNDLED_EXTENSIONS = true;
}
