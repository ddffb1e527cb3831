/*
 * Builds an iOS or tvOS application package in which every entry is placed under
 * Payload/<filename>.app/ unless its record is absolute. Adding the descriptor writes Info.plist,
 * the nib files, the descriptor copy and localized names. File additions then pass through
 * addFile, which copies icons to fixed names, holds back SWFs for ahead-of-time compiling, creates
 * folder entries once and rejects duplicate paths. finalizeSig embeds the provisioning profile,
 * compiles each architecture on a thread pool, adds stripped SWFs, signs the Mach-O slices, joins
 * them with lipo and adds the executable. Setters must run before the descriptor is added, because
 * Info.plist reads their state.
 */
package com.adobe.air.ipa;

import com.adobe.air.ADTAnalytics;
import com.adobe.air.ADTOutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Message;
import com.adobe.air.Plist;
import com.adobe.air.SDK;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.SigningException;
import com.adobe.air.Utils;
import com.adobe.air.mobile.DebuggingModes;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;
import com.adobe.png.PNGUtils;
import com.adobe.ucf.CodeSigner;
import com.adobe.ucf.UCFOutputStream;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Scanner;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

/**
 * Package output stream for .ipa files. Callers configure it through the setters, add the
 * descriptor and content, then call finalizeSig. close must come after finalizeSig, because close
 * deletes the temporary root SWF that the compile reads.
 */
public class IPAOutputStream extends ADTOutputStream {

    /**
     * Name of the symlink entry that addCodeResources writes; the content of that entry is
     * SIGNATURES_PATH, the relative link target.
     */
    protected static final String CODE_RESOURCES_LINK = "CodeResources";

    protected static final String MAIN_WINDOW_NIB       = "MainWindow.nib";
    protected static final String MAIN_WINDOW_IPAD_NIB  = "MainWindow-iPad.nib";
    protected static final String EMBEDDED_PROVISIONING_PROFILE = "embedded.mobileprovision";
    protected static final String INFO_PLIST = "Info.plist";
    /**
     * Signature resource path inside the bundle. processBytes compares against it both exactly,
     * for the app's own file, and as a substring, for a framework's copy.
     */
    protected static final String SIGNATURES_PATH =
        "_CodeSignature/CodeResources";
    /**
     * Relative to the SDK location; getAirIosSDKDir resolves it to <sdk>/lib/aot, where the nib
     * files and the lipo tool are looked up.
     */
    protected static final String IOS_SDK_FOLDER_NAME =
        "lib/aot";
    protected static final String APP_CONTENT_PATH =
        "appContent/";

    public static final String ANY =  "any";
    public static final String PORTRAIT = "portrait";
    public static final String LANDSCAPE = "landscape";

    public static final String ORIENTATION_PORTRAIT =
        "UIInterfaceOrientationPortrait";
    public static final String ORIENTATION_PORTRAIT_UPSIDE_DOWN =
        "UIInterfaceOrientationPortraitUpsideDown";
    public static final String ORIENTATION_LANDSCAPE_LEFT =
        "UIInterfaceOrientationLandscapeLeft";
    public static final String ORIENTATION_LANDSCAPE_RIGHT =
        "UIInterfaceOrientationLandscapeRight";
    /**
     * Info.plist key whose array addInfoPlist always rewrites: tvOS gets [3], and iOS gets the
     * iPhone and iPad values it finds, or [1].
     */
    public static final String DEVICE_FAMILY = "UIDeviceFamily";
    public static final String REQUIRED_DEVICE_CAPABILITIES =
        "UIRequiredDeviceCapabilities";
    public static final String ARMV7 = "armv7";
    public static final String ARM64 = "arm64";
    public static final String OPENGLES2 = "opengles-2";
    public static final String RENDER_MODE_DIRECT = "direct";
    /**
     * Lowest API version, as returned by GetAPIVersionForNSURI for the descriptor namespace, that
     * addInfoPlist accepts for a tvOS package.
     */
    public static final int MIN_TVOS_NS_VERSION = 59;

    /**
     * createIosBinary compiles secondary SWFs only when the root SWF is at least version 19.
     * finalizeSig copies descriptor-listed external SWFs out of the package only from version 20.
     */
    protected static final int SWF_VERSION_19 = 19;
    protected static final int SWF_VERSION_20 = 20;
    /**
     * When this entitlement is present, push notification support is turned on both in the
     * compiler options and in the CTPushNotificationEnabled Info.plist flag.
     */
    private static final String PUSH_NOTIFICATION_ENTITLEMENT_KEY =
        "aps-environment";
    /**
     * createNewEntitlementPlist sets this key only when the template lacks it, and sets it to the
     * opposite of whether the signing certificate is a distribution certificate.
     */
    private static final String GET_TASK_ENTITLEMENT = "get-task-allow";

    /**
     * Supplies the signer for this package. The casts of codeSigner to IPASigner throughout this
     * class depend on this returning an IPASigner.
     */
    @Override
    protected CodeSigner getCodeSigner() {
        return new IPASigner();
    }

    /**
     * Zero-byte stream used as the content of the folder entries that addFile(FileRecord, ...)
     * creates; read returns end-of-stream at once.
     */
    private class EmptyInputStream extends InputStream {
        @Override
        public int read() throws IOException {
            return -1;
        }
    }

    /**
     * Debug connection state. It is None until a debugger setter runs, then ConnectMode or
     * ListenMode, and ConflictMode once both kinds have been requested. addInfoPlist reads it, so
     * the setters must run before the descriptor is added.
     */
    private DebuggingModes.DebugMode mDebugMode =
        DebuggingModes.DebugMode.None;

    /**
     * Reads the response-file arguments stored for the descriptor id and turns them into linker
     * options. Every option must follow a -Xlinker token; for example -Xlinker -ObjC -Xlinker -lz
     * yields the two options -ObjC and -lz. Any other token raises a UsageError, which is rethrown
     * as InvalidInputException with the same message.
     */
    private void addExtraLinkerArgsFromResponseFile()
        throws InvalidInputException {
        String[] responseFileArgs = ResponseFileDatabase.getArgumentsForAppId(
                getApplicationDescriptor().id()
        );
        // No response-file entry for this id means no extra linker options are added.
        if (responseFileArgs != null) {
            // Options are collected first and added only after the whole list has parsed, so a bad
            // token anywhere leaves m_linkerOptions unchanged.
            List<String> extraLinkerOptions = new ArrayList<String>();
            Arguments args = new Arguments(responseFileArgs);

            try {
                while (args.peek()) {
                    if (!args.acceptEquals("-Xlinker")) {
                        throw new UsageError("Unsupported option or argument "
                                             + "in response file.");
                    }
                    extraLinkerOptions.add(args.accept());
                }

                for (String extraLinkerOption : extraLinkerOptions) {
                    addLinkerOption(extraLinkerOption);
                }
            } catch (UsageError e) {
                throw new InvalidInputException(e.getMessage());
            }
        }
    }

    /**
     * Adds the descriptor and everything derived from it, in an order the later steps rely on. The
     * base class goes first, then response-file linker options, then Info.plist, which fills
     * m_supportedPlatform. The nib files follow, and they read that field. Last come the
     * descriptor copy under META-INF/AIR, the per-language display names and the localization
     * resources.
     */
    public void addApplicationDescriptor(ApplicationDescriptor descriptor,
            boolean sign) throws IOException {

        super.addApplicationDescriptor(descriptor, sign);

        addExtraLinkerArgsFromResponseFile();

        addInfoPlist();
        addMainWindowNib();
        addData(descriptor.getBytes(), "META-INF/AIR/application.xml",
                new Date(), sign, true);

        // Only languages the packager reports as supported get a localized name; other keys in the
        // descriptor's localizedNames are dropped without a warning.
        List<String> supportedLanguages =
            ((IPAPackager) m_packager).getSupportedLanguagesList(
                    getApplicationDescriptor());
        for (String lang : getApplicationDescriptor().localizedNames().keySet())
        {
            boolean includeName = false;
            // Indonesian is matched under the language code "in"
            ListIterator<String> it = supportedLanguages.listIterator();
            while (it.hasNext()) {
                String supportedLang = it.next();
                if(supportedLang.equals("id")) {
                    supportedLang = "in";
                }
                if (supportedLang.equalsIgnoreCase(lang)) {
                    includeName = true;
                    break;
                }
            }

            if (includeName)
            {
                String name = getApplicationDescriptor().
                    localizedNames().get(lang);
                // Both bundle name keys get the same localized value. For example, name Game under
                // en yields en.lproj/InfoPlist.strings with CFBundleName and CFBundleDisplayName
                // both set to "Game".
                String entry = "CFBundleName = \""+name+"\";\n" +
                        "CFBundleDisplayName = \""+name+"\";";
                // The .lproj folder for Indonesian uses "id"
                if (lang.equals("in")) {
                    lang = "id";
                }
                addData(
                        entry.getBytes("UTF-8"),
                        lang+".lproj/InfoPlist.strings", new Date(),
                        true,
                        true);
            }
        }
        addLocalizationResources();
    }

    /**
     * This override adds nothing, so no hash file entry is written from here.
     */
    public void addHashFile(String path) throws IOException {}

    /**
     * This override adds nothing, so no mimetype entry is written from here.
     */
    public void addMimeTypeFile(String mimeType, boolean addToSignature)
        throws IOException {}

    /**
     * Adds a descriptor read from a zip entry and then validates it. Validation parameters come
     * from the packager on first use and are reused afterwards. Validation runs after Info.plist
     * and the other descriptor-derived entries have already been written.
     */
    public void addDescriptorFromZipEntry(ZipEntry entry, InputStream data)
        throws IOException {
        addApplicationDescriptor(new ApplicationDescriptor(data), true);

        if (m_validationParams == null) {
            setValidationParams(
                ((IPAPackager)m_packager).getValidationParams(
                        m_applicationDescriptor
                )
            );
        }

        getApplicationDescriptor().validate(m_validationParams);
    }

    /**
     * The stream must support reset, because it is read three times: by icon validation, by
     * addSpecialIcon for the fixed-name copy, and by addFileFromZipEntry for the entry at its own
     * path.
     */
    public void addIconFromZipEntry(ZipEntry entry, InputStream data,
            long permissions) throws IOException {
        // Validate the icon before adding it.
        getApplicationDescriptor().validateIcon(data, entry.getName(), false);

        // Reset data; validateIcon will have read the file.
        data.reset();

        addSpecialIcon(data, entry.getName());

        data.reset();
        addFileFromZipEntry(entry, data, permissions);
    }

    public void addInitialContentFromZipEntry(ZipEntry entry, InputStream data,
            long permissions) throws IOException {
        // In ahead-of-time configs, we don't actually add the SWF file to
        // the IPA - we stash it so that it can be fed into the
        // ahead-of-time compiler.  We still need to validate it, though.
        getApplicationDescriptor().validateInitialContent(data, false);
        data.reset();
        // The interpreter packages every SWF as it is.
        if (m_useInterpreter) {
            addFileFromZipEntry(entry, data, permissions);
            return;
        }

        // Otherwise the initial SWF is not added here. It is kept as a temp file in outputDir
        // for the compiler, and close() deletes it.
        m_rootSwf = m_tempSwf = File.createTempFile("swf", null, outputDir);
        // Copies the rest of the stream into the temp file. m_rootSwf and m_tempSwf both name that
        // file, so the compiler reads it and close removes it.
        Utils.writeOut(data, m_tempSwf);
    }

    // Extension files may be icons; copy any special icon before adding
    // the file itself.
    protected void addExtensionFile(File file, String path,
            boolean addToSignature) throws IOException {
        LogDebugMsg("Adding extension file:" + file.getName()
                + " path:" + path);
        try {
            // This stream is used only for the special-icon copy; super.addFile then reads the
            // file at path again from disk.
            InputStream in = new FileInputStream(file);
            addSpecialIcon(in, path);
            in.close();
            super.addFile(file, path, addToSignature);
        } catch (FileNotFoundException e) {
            // A FileNotFoundException is converted to InvalidInputException, and only its message
            // is kept.
            throw new InvalidInputException(e.getMessage());
        }
    }

    /**
     * Routes a file by kind. In AOT mode a .swf path is never written here. The initial-content
     * SWF is only remembered as m_rootSwf for the compiler, and other SWFs reach the package later
     * as stripped copies in finalizeSig. Every other file, and every SWF under the interpreter,
     * gets the special-icon copy and is then added normally.
     */
    public void addFile(File file, String path, boolean addToSignature)
        throws IOException {
        LogDebugMsg("Adding file:" + file.getName() + " path:" + path);
        if (path.endsWith(".swf") && !m_useInterpreter) {
            // AOT mode
            // All swf files, other than the initial content, are added
            // during final signing phase as stripped SWFs.
            // The initial content swf is fed to the AOT compiler.
            if (path.equals(getApplicationDescriptor().initialContent())) {
                // The path must equal the descriptor's initialContent exactly, including case. Any
                // other SWF path is not recorded and not added here.
                m_rootSwf = file;
            }
        } else {
            // Interpreter mode - all swfs are added directly to package
            try {
                // try-with-resources closes the stream even if the icon copy fails, before
                // super.addFile reads the file again.
                try (InputStream in = new FileInputStream(file)) {
                    addSpecialIcon(in, path);
                }
                super.addFile(file, path, addToSignature);
            } catch (FileNotFoundException e) {
                throw new InvalidInputException(e.getMessage());
            }
        }
    }

    /**
     * Copies a descriptor icon to the fixed file name for its size. The chain stops at the first
     * size whose descriptor path equals path, so a file listed for both 57 and 114 is copied only
     * as Icon.png. The second test in each branch keeps a file that already has the fixed name
     * from being copied onto itself. in is consumed by the copy, so callers reset or reopen it
     * before reading it again.
     */
    private void addSpecialIcon(InputStream in, String path) throws IOException
    {
        ApplicationDescriptor appDescriptor = getApplicationDescriptor();

        // 512x512 icon is embedded in iTunesArtwork file if one is requested
        // and if the package is not going to the App Store.
        if ((!m_configType.equals("ipa-app-store")) &&
            path.equals(appDescriptor.getIcon(512)) &&
            !path.equals("iTunesArtwork")) {
            // The artwork copies, here and for the 1024 size at the end of the chain, are left out
            // of ipa-app-store packages.
            addFileFromStream("iTunesArtwork", in, DEFAULT_FILE_PERMISSONS,
                    true);
        } else if (path.equals(appDescriptor.getIcon(72)) &&
                !path.equals("Icon-Large.png")) {
            addFileFromStream("Icon-Large.png", in, DEFAULT_FILE_PERMISSONS,
                    true);
        } else if (path.equals(appDescriptor.getIcon(57)) &&
                !path.equals("Icon.png")) {
            addFileFromStream("Icon.png", in, DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(114)) &&
                !path.equals("Icon@2x.png")) {
            addFileFromStream("Icon@2x.png", in, DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(48)) &&
                !path.equals("Icon-Small-50.png"))
        {
            // If there is no 50x50 icon, the 48x48 is replacing it.
            if (appDescriptor.getIcon(50) == null
                    || appDescriptor.getIcon(50).length() == 0) {
                // When the descriptor also defines a 50 icon, the 48 file gets no fixed-name copy,
                // because this branch has already matched and the 50 branch below is not tested
                // for it.
                addFileFromStream("Icon-Small-50.png", in,
                        DEFAULT_FILE_PERMISSONS, true);
            }
        } else if (path.equals(appDescriptor.getIcon(29)) &&
                !path.equals("Icon-Small.png")) {
            addFileFromStream("Icon-Small.png", in, DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(144)) &&
                !path.equals("Icon@2x-Large.png")) {
            addFileFromStream("Icon@2x-Large.png", in, DEFAULT_FILE_PERMISSONS,
                    true);
        } else if (path.equals(appDescriptor.getIcon(50)) &&
                !path.equals("Icon-Small-50.png")) {
            addFileFromStream("Icon-Small-50.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(58)) &&
                !path.equals("Icon-Small@2x.png")) {
            addFileFromStream("Icon-Small@2x.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(100)) &&
                !path.equals("Icon-Small-50@2x.png")) {
            addFileFromStream("Icon-Small-50@2x.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(40)) &&
                !path.equals("Icon-Small-40.png")) {
            addFileFromStream("Icon-Small-40.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(80)) &&
                !path.equals("Icon-Small-80.png")) {
            addFileFromStream("Icon-Small-80.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(76)) &&
                !path.equals("Icon-Ipad-76.png")) {
            addFileFromStream("Icon-Ipad-76.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(152)) &&
                !path.equals("Icon-Ipad-152.png")) {
            addFileFromStream("Icon-Ipad-152.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(167)) &&
                !path.equals("Icon-167.png")) {
            addFileFromStream("Icon-167.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(120)) &&
                !path.equals("Icon-Iphone-120.png")) {
            addFileFromStream("Icon-Iphone-120.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(60)) &&
                !path.equals("Icon-Iphone-60.png")) {
            addFileFromStream("Icon-Iphone-60.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(180)) &&
                !path.equals("Icon-Iphone-180.png")) {
            addFileFromStream("Icon-Iphone-180.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(87)) &&
                !path.equals("Icon-Iphone-87.png")) {
            addFileFromStream("Icon-Iphone-87.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(75)) &&
                !path.equals("Icon-Iphone-75.png")) {
            addFileFromStream("Icon-Iphone-75.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(66)) &&
                !path.equals("Icon-Iphone-66.png")) {
            addFileFromStream("Icon-Iphone-66.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if (path.equals(appDescriptor.getIcon(44)) &&
                !path.equals("Icon-Iphone-44.png")) {
            addFileFromStream("Icon-Iphone-44.png", in,
                    DEFAULT_FILE_PERMISSONS, true);
        } else if ((!m_configType.equals("ipa-app-store")) &&
                        path.equals(appDescriptor.getIcon(1024)) &&
                        !path.equals("iTunesArtwork@2x"))
        {
            // 1024x1024 icon is embedded in iTunesArtwork@2x if:
            //  - one is requested - and
            //  - the package is  NOT going to the iOS App Store.
            addFileFromStream(
                    "iTunesArtwork@2x", in, DEFAULT_FILE_PERMISSONS,
                    true);
        }
    }

    /**
     * Runs one ahead-of-time compile for one architecture, arch 32 or 64 as CompileTask passes it,
     * and returns the resulting executable. A shell build has no application content: the
     * namespace, file name and root SWF path are null. CompileTask runs this method on pool
     * threads, so both architectures can run at once. It writes the shared fields m_optimizeLevel
     * and m_strippedSWFs, and it appends to m_tempFolders under a lock.
     */
    private File createIosBinary(Boolean createShellApp, int arch)
        throws IOException
    {

        ApplicationDescriptor appDescriptor = getApplicationDescriptor();

        // Set default level 3 optimization for Ad Hoc and App Store distribution certificates.
        if(m_optimizeLevel == 0 && (m_configType.equals("ipa-ad-hoc") || m_configType.equals("ipa-app-store"))){
            // An unset level of 0 becomes 3 for ad-hoc and app-store configurations. An explicit
            // level other than 0 from setOptimizeLevel is kept.
            m_optimizeLevel = 3;
        }

        String supportedProfile="";
        // A descriptor whose profiles include mobileDeviceBase but neither mobileDevice nor
        // extendedMobileDevice compiles against /base. Every other combination, and every shell
        // build, passes an empty string.
        if (!createShellApp) {
            Set<String> profiles = appDescriptor.supportedProfiles();
            if (profiles.contains("mobileDeviceBase")  &&
                ! (profiles.contains("mobileDevice") ||
                   profiles.contains("extendedMobileDevice"))) {
                // special case for mobileDeviceBase only
                supportedProfile = "/base";
            }
        }
        AOTCompilerOptions opt = new AOTCompilerOptions();
        opt.target = m_target;
        opt.namespaceURI = (createShellApp)? null : getApplicationDescriptor().getNamespaceURI();
        opt.filename = (createShellApp)? null : getApplicationDescriptor().filename();
        opt.airIosSdkRoot =  getAirIosSDKDir().getAbsolutePath();
        opt.platformSdkRoot = (m_platformSDKLocation != null) ? m_platformSDKLocation.getAbsolutePath() : null;
        opt.outputPath = outputDir.getAbsolutePath();
        opt.optLevel = m_optimizeLevel;
        opt.inlineLevel = m_inlineLevel;
        opt.verbosity = m_verbose;
        opt.compressSWF = m_compressSWF;
        // Debug configurations never strip, whatever value setNoStrip received.
        opt.noStrip = m_noStrip || m_configType.equals("ipa-debug");
        opt.enableSSC = m_enableSSC;
        opt.moduleSplitLimit = m_moduleSplitLimit;
        opt.poolSize = m_poolSize;
        opt.force32Bit = m_force32Bit;
        opt.dryRun = m_dryRun;
        opt.interpreter = m_useInterpreter;
        opt.linkerOptions = m_linkerOptions;
        opt.extLibDir = m_extLibDir;
        opt.extensionsMap = m_extensionsMap;
        opt.linkAllFrameworks = m_linkAllFrameworks;
        opt.timeoutSeconds = m_timeoutSeconds;
        // The interpreter path disables the debugger, debug runtime, builtins debugging and
        // sampler, and passes no extra ABCs, whatever the setters stored.
        opt.debugger = (m_useInterpreter) ? false : m_debug;
        opt.debugRuntime = (m_useInterpreter) ? false : m_debugRuntime;
        opt.debugBuiltins = (m_useInterpreter) ? false : m_debugBuiltins;
        opt.samplerEnabled = (m_useInterpreter) ? false : m_samplerEnabled;
        opt.shellAbcs = (m_useInterpreter) ? null : m_extraABCs;
        opt.stackSize = m_stackSize;
        opt.logPerf = m_logPerf;
        opt.hideAneSymbols = m_hideAneSymbols;
        opt.generateDSYM = m_generateDSYM;
        opt.supportedProfile = supportedProfile;
        opt.rootSwf = m_rootSwf;
        opt.rootSwfPath = (createShellApp)? null : getApplicationDescriptor().initialContent();
        opt.iosArch = arch;
        
        // Shell builds set only the 64-bit shell target. Other builds compile secondary SWFs when
        // not interpreted and when the root SWF is at least version 19. getSWFVersion reads
        // m_rootSwf, so a root SWF must already be recorded.
        if (createShellApp) {
            opt.target_64 = "arm64-shell";
        } else {
            // Don't compile secondary SWFs in interpreter mode or if the root SWF is older than version 19
            opt.aotSecondarySwfs = (!m_useInterpreter && (Utils.getSWFVersion(m_rootSwf) >= SWF_VERSION_19));
        }

        if (!createShellApp) {
            // add all swfs relative to the root swf to be built into the IPA.
            opt.secondarySWFs = new TreeMap<String,File>(String.CASE_INSENSITIVE_ORDER);
            // list of stripped swfs created during creation of unified SWF
            opt.strippedSWFs = new TreeMap<String,File>(String.CASE_INSENSITIVE_ORDER);
            SortedMap<String, File> pkgSources = ((IPAPackager) m_packager).getPackageSources();
            Set<String> keySet      = pkgSources.keySet();
            Iterator<String> keyIterator    = keySet.iterator();
            String key;
            // Every package source whose key ends in .swf becomes a secondary SWF. The map ignores
            // case, so two paths that differ only in case end up as one entry, and the later one
            // replaces the earlier.
            while (keyIterator.hasNext()) {
                key     = keyIterator.next();
                File file   = pkgSources.get(key);
                LogDebugMsg("File: key=" + key +" value:" + file.getName());
                // The root SWF is excluded by comparing File references, not path strings.
                if (key.endsWith(".swf") && (file != m_rootSwf)) {
                    LogDebugMsg( "Adding secondary SWF to package");
                    opt.secondarySWFs.put(key, file);
                }
            }

            // Push notification support is requested through the
            // "aps-environment" entitlement.
            opt.includePushNotification = (
                    (appDescriptor.iosEntitlements() != null) &&
                    (appDescriptor.iosEntitlements().contains(
                                PUSH_NOTIFICATION_ENTITLEMENT_KEY)));
            // Build the Info.plist values so that the minimum OS version can be passed along.
            IPAInfoPlist plist = IPAInfoPlist.newTemplate(getSupportedPlatform());

            // A fresh template plus the descriptor's Info.plist fragment is built here only to
            // read MinimumOSVersion. It is not the Info.plist written to the package.
            Plist.DictionaryNode dict = plist.getRootDictionary();

            // If ADT was given additions via an ios-info.plist fragment, add it to our Info.plist
            // before generating our list of custom values.
            if (appDescriptor.iosInfoAdditions() != null) {
                dict.addDictionaryFragment(appDescriptor.iosInfoAdditions());
            }

            // Consider min OS version string override, if provided.
            Plist.PlistNode minOSVerNode = dict.getNode("MinimumOSVersion");

            // Verify that we got a node and that its value is a string.
            if (minOSVerNode != null && minOSVerNode instanceof Plist.StringNode &&
                    minOSVerNode.getValue() instanceof String) {
                // Store it if it passes muster; we don't really care what it is.
                opt.minIOSVersion = (String) minOSVerNode.getValue();
            }
        }

        opt.platform = getSupportedPlatform();
        // GOAOTCompiler is used for the interpreter or after setUseHalfmoonAOT(false). Otherwise
        // HMAOTCompiler is used, which is the default because m_useHMAOT starts true.
        AOTCompiler compiler = (m_useInterpreter || !m_useHMAOT) ?
            new GOAOTCompiler(opt) : new HMAOTCompiler(opt);
        if (m_listener != null)
            compiler.setListener(m_listener);
        try
        {
            compiler.generateMachineBinaries();
            // Each task overwrites m_strippedSWFs with its own map, and finalizeSig reads
            // whichever map was stored last.
            m_strippedSWFs = opt.strippedSWFs;
            // The 32-bit and 64-bit compiles run at once, on two threads.
            synchronized (m_tempFolders)
            {
                m_tempFolders.add(opt.tempFolder);
            }

            return compiler.getExecutable();
        }
        catch(InvalidInputException e)
        {
            throw e;
        }
        catch(SDKDamagedException e)
        {
            throw e;
        }
        catch(RuntimeException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            // Any other checked exception is printed and rewrapped with an Error: prefix. The
            // rethrow clauses above must come first, so that InvalidInputException,
            // SDKDamagedException and runtime exceptions keep their type instead of being caught
            // here.
            e.printStackTrace();
            throw new IOException("Error:" + e.getMessage());
        }
    }


    /**
     * Resolves the ahead-of-time toolchain directory, <sdk>/lib/aot. When no SDK location was set,
     * the location defaults to the parent of Utils.getSDKLibDir() and is cached in m_SDKLocation
     * for later calls.
     */
    private File getAirIosSDKDir() throws IOException
    {
        if (m_SDKLocation == null) {
            m_SDKLocation = Utils.getSDKLibDir().getParentFile();
        }
        return new File(m_SDKLocation, IOS_SDK_FOLDER_NAME);
    }

    /**
     * Joins the elements with delimiter and adds no trailing delimiter. For [2, 5, 0] and "." it
     * returns 2.5.0; an empty collection yields an empty string.
     */
    private String join(Collection<?> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = s.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            if (iter.hasNext()) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }


    private String parsePlistVersion(String versionNumber)
    {
        List<Integer> numbers;
        String[] versionArray = versionNumber.split("\\.");
        int versionArrayLength = versionArray.length;
        if (versionArrayLength > 0)
        {
            numbers = new ArrayList<Integer>();
            for (int i = 0; i < 3; i++) {
                if (i < versionArrayLength) {
                    numbers.add(new Integer(versionArray[i]));
                }
                else {
                    numbers.add(new Integer(0));
                }
            }
        }
        else
        {
            // This branch is reached when split returns no parts, as for a string made only of
            // dots such as "."; the version then becomes 1.1.1.
            numbers = Arrays.asList(1, 1, 1);
        }

        return join(numbers, ".");
    }
    /**
     * Returns true when UIDeviceFamily is not an array holding only the string values 1, 2 and 3.
     * A non-array node, a non-string element or any other value all count as invalid. For a valid
     * array it warns when families of the other platform are present, for example 1 in a tvOS
     * package; the caller then drops those values.
     */
    private  boolean containsInvalidDeviceFamilyValues(Plist.PlistNode deviceFamilyArray) {
        boolean isIphoneDeviceFamily = false;
        boolean isIpadDeviceFamily = false;
        boolean isAppleTvDeviceFamily = false;
        try {
            Plist.ArrayNode deviceFamilyArrayNode = (Plist.ArrayNode)deviceFamilyArray;
            int nodeCount = deviceFamilyArrayNode.nodeCount();

            Plist.StringNode deviceFamily_default = new Plist.StringNode("1");
            Plist.StringNode deviceFamily_iPad = new Plist.StringNode("2");
            Plist.StringNode deviceFamily_appletv = new Plist.StringNode("3");

            for(int index = 0; index < nodeCount; index++) {
                Plist.StringNode deviceFamilyNode = (Plist.StringNode)deviceFamilyArrayNode.getNode(index);
                if(!(deviceFamilyNode.equals(deviceFamily_default) || deviceFamilyNode.equals(deviceFamily_iPad) || deviceFamilyNode.equals(deviceFamily_appletv))) {
                    return true;
                } else {
                    if(deviceFamilyNode.equals(deviceFamily_default)) {
                        isIphoneDeviceFamily = true;
                    } else if(deviceFamilyNode.equals(deviceFamily_iPad)){
                        isIpadDeviceFamily = true;
                    } else if(deviceFamilyNode.equals(deviceFamily_appletv)) {
                        isAppleTvDeviceFamily = true;
                    }
                }
            }
        }catch(ClassCastException e) {
            // A cast failure means the node or one of its elements has the wrong type; that is
            // reported as invalid rather than thrown.
            return true;
        }
        if(m_supportedPlatform.equals("tvOS")) {
            if(isIphoneDeviceFamily || isIpadDeviceFamily) {
                System.out.println("Warning: Provisioning profile specified for tvOS, ignoring iOS UIDeviceFamily value(s).");
            }
        }
        else {
            if(isAppleTvDeviceFamily) {
                System.out.println("Warning: Provisioning profile specified for iOS, ignoring tvOS UIDeviceFamily value(s).");
            }
        }
        return false;
    }
    private String getValidatedVersionLabel() 
    {
        ApplicationDescriptor appDescriptor = getApplicationDescriptor();
        String vLabel = appDescriptor.versionLabel();
        Pattern versionPattern = 
            Pattern.compile("[0-9]{1,9}(\\.[0-9]{1,9}){0,2}");
        Matcher m = versionPattern.matcher(vLabel);
        
        if (m.matches()) { 
            return parsePlistVersion(vLabel); 
        } else {
            System.out.println("Warning: Invalid format specified in "
                             + "<versionLabel> tag. Ignoring its value.");
            return appDescriptor.versionNumber();
        }
    }

    /**
     * Builds Info.plist from a platform template, the descriptor and the packaging settings, then
     * adds it to the package and the signature. The getSupportedPlatform call at the start also
     * fills m_supportedPlatform, which the direct equals checks below read. On a device this means
     * a provisioning profile must already be set.
     */
    public void addInfoPlist()
            throws IOException, DescriptorValidationException {
        ApplicationDescriptor appDescriptor = getApplicationDescriptor();
        IPAInfoPlist plist = IPAInfoPlist.newTemplate(getSupportedPlatform());
        Plist.DictionaryNode dict = plist.getRootDictionary();
        
        // CFBundleVersion is the three-part form of versionNumber; for example 3.1 becomes 3.1.0.
        dict.putString("CFBundleVersion", 
                       parsePlistVersion(appDescriptor.versionNumber()));
        dict.putString("CFBundleShortVersionString", getValidatedVersionLabel());
        dict.putString("CFBundleIdentifier", appDescriptor.id());
        dict.putString("CFBundleExecutable", appDescriptor.filename());
        dict.putString("CFBundleName", appDescriptor.name());
        if(m_supportedPlatform.equals("iOS")) {
            dict.putString("NSPhotoLibraryUsageDescription", "Required by Apple");
            dict.putString("NSCameraUsageDescription", "Required by Apple");
        }
        // Only a namespace that compares equal to the 3.1 namespace uses the file name as display
        // name; every other namespace uses the descriptor name.
        if (appDescriptor.namespaceCompare(
                    "http://ns.adobe.com/air/application/3.1") == 0) {
            dict.putString("CFBundleDisplayName", appDescriptor.filename());
        } else {
            dict.putString("CFBundleDisplayName", appDescriptor.name());
        }

        // An absent fullscreen setting leaves the status bar visible.
        dict.putBoolean("UIStatusBarHidden",
                (appDescriptor.fullscreen()==null) ? false :
                appDescriptor.fullscreen().booleanValue());
        dict.putBoolean("UIViewControllerBasedStatusBarAppearance", false);
        String initialAspectRatio = appDescriptor.aspectRatio();

        // A missing aspectRatio is stored as any.
        dict.putString("CTAspectRatio",
                (initialAspectRatio==null) ? ANY : initialAspectRatio);

        // If the aspectRatio is specified, it overrides autoorients.  If
        // the aspectRatio is not specified, and autoorients is set to false
        // the only orientation we'll support is portrait.
        if (initialAspectRatio != null && !initialAspectRatio.equals(ANY)) {
            // Any aspect ratio other than landscape, portrait included, yields portrait as the
            // initial orientation. Landscape starts in LandscapeRight.
            String orientation = (appDescriptor.aspectRatio()
                .equals(LANDSCAPE))
                    ? ORIENTATION_LANDSCAPE_RIGHT
                    : ORIENTATION_PORTRAIT;
            dict.putString("UIInterfaceOrientation", orientation);
        }
        else if ((appDescriptor.autoOrients() == null ||
                    appDescriptor.autoOrients() == false) &&
                (initialAspectRatio == null || initialAspectRatio.equals(ANY)))
        {
            dict.putString("UIInterfaceOrientation",
                    ORIENTATION_PORTRAIT);
        }

        if (appDescriptor.renderMode() != null) {
            dict.putString("renderMode", appDescriptor.renderMode());
        }
        // Forcing CPU rendering on some devices is rejected when renderMode is direct.
        if (appDescriptor.iosRenderModeCPUDevices() != null) {
            if (appDescriptor.renderMode().equals(RENDER_MODE_DIRECT)) {
                throw new DescriptorValidationException(new Message(
                        119,
                        "ERROR",
                        appDescriptor.getDescriptorFileName(), -1, -1,
                        new String[] {RENDER_MODE_DIRECT}));
            }
            dict.putString("CTForceRenderModeCPUDevices",
                    appDescriptor.iosRenderModeCPUDevices());
        }
        if (appDescriptor.iosDisplayTagVal() != null) {
            dict.putString("CTRequestedDisplayResolution",
                    appDescriptor.iosDisplayTagVal());
        }
        if (appDescriptor.iosDisplayModeExcludedDevicesVal() != null) {
            dict.putString(
                    "CTDisplayResolutionExcludedDevices",
                    appDescriptor.iosDisplayModeExcludedDevicesVal());
        }
        // ListenMode writes the port the app listens on, and ConnectMode writes the host when one
        // was given. ConflictMode, reached when both setters ran, stops packaging here.
        switch (mDebugMode) {
            case ListenMode:
                dict.putString(
                        "incomingDebugPort",
                        Integer.toString(m_debugPort));
                break;
            case ConnectMode:
                if (m_debugHost != null) {
                    dict.putString("DebugHost", m_debugHost);
                }
                break;
            case ConflictMode:
                throw new
                    InvalidInputException(
                            "-connect and -listen options cannot be used " +
                            "together.");
            default:
                break;
        }
        dict.putBoolean("DebugMode", m_debug);
        dict.putBoolean("EnablePingback", m_enablePingback);

        if (appDescriptor.softKeyboardBehavior() != null) {
            dict.putString("CTSoftKeyboardBehavior",
                    appDescriptor.softKeyboardBehavior());
        }
        dict.putString("CTNamespaceURI", appDescriptor.getNamespaceURI());
        dict.putBoolean("CTAutoOrients",
                appDescriptor.autoOrients() == null ? false :
                appDescriptor.autoOrients().booleanValue());
        dict.putString("CTInitialWindowTitle",
                       appDescriptor.initialWindowTitle());
        // A remote content URI, when set, replaces the descriptor's initial content as the initial
        // window content.
        if (m_remoteContentURI != null) {
            dict.putString("CTInitialWindowContent", m_remoteContentURI);
        }
        else {
            dict.putString("CTInitialWindowContent",
                           appDescriptor.initialContent());
        }
        dict.putString("CTMaxSWFMajorVersion",
                       String.valueOf(appDescriptor.maxSWFVersion()));

        // tvOS packages declare the AppleTVOS platform; every other platform value declares
        // iPhoneOS.
        Plist.ArrayNode supportedPlatformsArray =
            dict.putArray("CFBundleSupportedPlatforms");
        if(m_supportedPlatform.equals("tvOS")) {
            supportedPlatformsArray.addString("AppleTVOS");
        }
        else {
            supportedPlatformsArray.addString("iPhoneOS");
        }
        // If ADT was given additions via an ios-info.plist fragment, add it to our Info.plist
        if (appDescriptor.iosInfoAdditions() != null) {
            // The fragment is merged after the keys above and before UIDeviceFamily,
            // UIRequiredDeviceCapabilities and UIAppFonts are examined, so those steps see the
            // fragment's entries.
            dict.addDictionaryFragment(appDescriptor.iosInfoAdditions());
        }
        if (m_supportedPlatform.equals("tvOS")) {
            // A tvOS package needs a descriptor namespace whose API version is at least
            // MIN_TVOS_NS_VERSION; an older namespace fails validation.
            if (ApplicationDescriptor.
                    GetAPIVersionForNSURI(appDescriptor.getNamespaceURI()) <
                    MIN_TVOS_NS_VERSION) {
                throw new DescriptorValidationException(new Message(
                                120,
                                "ERROR",
                                appDescriptor.getDescriptorFileName(), -1, -1,
                                null));
            }
            // If UIDeviceFamily is not present in Info.plist add it with value 3.
            if (dict.getNode(DEVICE_FAMILY) == null) {
                Plist.ArrayNode deviceFamilyArray = dict.putArray(DEVICE_FAMILY);
                deviceFamilyArray.addNode(new Plist.IntNode(3));
            } else {
                // tvOS always ends with UIDeviceFamily [3]. A valid array from the fragment is
                // replaced, and an invalid one is an error.
                if(containsInvalidDeviceFamilyValues(dict.getNode(DEVICE_FAMILY))) {
                    throw new DescriptorValidationException(new Message(
                            105,
                            "ERROR",
                            appDescriptor.getDescriptorFileName(), -1, -1,
                            new String[]{DEVICE_FAMILY}));
                } else { // Value exists in Info.plist but ignore it and use value of 3 for tvOS.
                    dict.removeNode(DEVICE_FAMILY);
                    Plist.ArrayNode deviceFamilyArray = dict.putArray(DEVICE_FAMILY);
                    deviceFamilyArray.addNode(new Plist.IntNode(3));
                }
            }
        } else { // iOS target
            if (dict.getNode(DEVICE_FAMILY) == null) {
                //Info.plist does not contain the "UIDeviceFamily" key, add it with value 1
                Plist.ArrayNode deviceFamilyArray = dict.putArray(DEVICE_FAMILY);
                deviceFamilyArray.addNode(new Plist.IntNode(1));
            } else {
                // On iOS a valid array is rebuilt as integers in a fixed order: 1 if present, then
                // 2 if present, and 1 when 3 was the only value. For example ["2","3"] becomes
                // [2], ["3"] becomes [1] and ["2","1"] becomes [1, 2].
                if (containsInvalidDeviceFamilyValues(
                        dict.getNode(DEVICE_FAMILY))) {
                    throw new DescriptorValidationException(new Message(
                            105,
                            "ERROR",
                            appDescriptor.getDescriptorFileName(), -1, -1,
                            new String[] {DEVICE_FAMILY}));
                } else { // Rewrite the values as integers, dropping the tvOS value
                    Plist.ArrayNode deviceFamilyArray = (Plist.ArrayNode)
                        dict.getNode(DEVICE_FAMILY);
                    try {
                        Plist.ArrayNode deviceFamilyArrayNode = deviceFamilyArray;
                        int nodeCount = deviceFamilyArrayNode.nodeCount();

                        Plist.StringNode deviceFamily_default = new Plist.StringNode("1");
                        Plist.StringNode deviceFamily_iPad = new Plist.StringNode("2");
                        Plist.StringNode deviceFamily_appletv = new Plist.StringNode("3");
                        boolean isIphoneDeviceFamily = false;
                        boolean isIpadDeviceFamily = false;
                        boolean isAppleTVDeviceFamily = false;

                        for (int index = 0; index < nodeCount; index++) {
                            Plist.StringNode deviceFamilyNode =
                                (Plist.StringNode)deviceFamilyArrayNode.getNode(index);
                            if (deviceFamilyNode.equals(deviceFamily_default)) {
                                isIphoneDeviceFamily = true;
                            } else if (deviceFamilyNode.equals(deviceFamily_iPad)) {
                                isIpadDeviceFamily = true;
                            } else if (deviceFamilyNode.equals(deviceFamily_appletv)) {
                                isAppleTVDeviceFamily = true;
                            }
                        }
                        dict.removeNode(DEVICE_FAMILY);
                        Plist.ArrayNode deviceFamilyIntArray =
                            dict.putArray(DEVICE_FAMILY);
                        if (isIphoneDeviceFamily) {
                            deviceFamilyIntArray.addNode(new Plist.IntNode(1));
                        }
                        if (isIpadDeviceFamily) {
                            deviceFamilyIntArray.addNode(new Plist.IntNode(2));
                        }
                        if (!(isIphoneDeviceFamily || isIpadDeviceFamily) &&
                             isAppleTVDeviceFamily) {
                            // If only values present is tvOS value, use iPhone.
                            deviceFamilyIntArray.addNode(new Plist.IntNode(1));
                        }
                    } catch(ClassCastException e) {
                         // containsInvalidDeviceFamilyValues has already checked the element
                         // types, so this catch only guards the casts repeated above.
                         throw new DescriptorValidationException(new Message(
                            105,
                            "ERROR",
                            appDescriptor.getDescriptorFileName(), -1, -1,
                            new String[]{DEVICE_FAMILY}));
                    }
                }
            }
        }
        // Ensure UIRequiredDeviceCapabilities lists the architecture and OpenGL ES 2.
        Plist.PlistNode capabilitiesNode = dict.getNode(REQUIRED_DEVICE_CAPABILITIES);
        // A missing or non-collection node is replaced by a new array of the architecture, arm64
        // for tvOS and armv7 otherwise, plus opengles-2. An existing collection from the fragment
        // instead gets setSupport called with each of the same two values.
        if(capabilitiesNode == null || !capabilitiesNode.isCollection()) {
            Plist.ArrayNode capabilitiesArray =
                dict.putArray(REQUIRED_DEVICE_CAPABILITIES);
            if(m_supportedPlatform.equals("tvOS")) {
                capabilitiesArray.addString(ARM64);
            }
            else {
                capabilitiesArray.addString(ARMV7);
            }
            capabilitiesArray.addString(OPENGLES2);
        } else {
            if(m_supportedPlatform.equals("tvOS")) {
                capabilitiesNode.setSupport(ARM64);
            }
            else {
                capabilitiesNode.setSupport(ARMV7);
            }
            capabilitiesNode.setSupport(OPENGLES2);
        }
        // CFBundleIconFiles is written only when at least one known icon size is set, and it lists
        // the fixed names in the order of the checks below. The 48 and 50 sizes both list
        // Icon-Small-50.png. The fixed-name files themselves are written by addSpecialIcon as icon
        // files are added.
        if (appDescriptor.getIcon(29) != null ||
                        appDescriptor.getIcon(40) != null ||
                        appDescriptor.getIcon(44) != null ||
                        appDescriptor.getIcon(48) != null ||
                        appDescriptor.getIcon(50) != null ||
                        appDescriptor.getIcon(57) != null ||
                        appDescriptor.getIcon(58) != null ||
                        appDescriptor.getIcon(60) != null ||
                        appDescriptor.getIcon(66) != null ||
                        appDescriptor.getIcon(72) != null ||
                        appDescriptor.getIcon(76) != null ||
                        appDescriptor.getIcon(75) != null ||
                        appDescriptor.getIcon(80) != null ||
                        appDescriptor.getIcon(87) != null ||
                        appDescriptor.getIcon(100) != null ||
                        appDescriptor.getIcon(114) != null ||
                        appDescriptor.getIcon(120) != null ||
                        appDescriptor.getIcon(144) != null ||
                        appDescriptor.getIcon(152) != null ||
                        appDescriptor.getIcon(180) != null ||
                        appDescriptor.getIcon(167) != null){
            Plist.ArrayNode iconsArray = dict.putArray("CFBundleIconFiles");
            if (appDescriptor.getIcon(180) != null) {
                iconsArray.addString("Icon-Iphone-180.png");
            }
            if (appDescriptor.getIcon(152) != null) {
                iconsArray.addString("Icon-Ipad-152.png");
            }
            if (appDescriptor.getIcon(167) != null) {
                iconsArray.addString("Icon-167.png");
            }
            if (appDescriptor.getIcon(144) != null) {
                iconsArray.addString("Icon@2x-Large.png");
            }
            if (appDescriptor.getIcon(120) != null){
                iconsArray.addString("Icon-Iphone-120.png");
            }
            if (appDescriptor.getIcon(114) != null){
                iconsArray.addString("Icon@2x.png");
            }
            if (appDescriptor.getIcon(100) != null){
                iconsArray.addString("Icon-Small-50@2x.png");
            }
            if (appDescriptor.getIcon(87) != null){
                iconsArray.addString("Icon-Iphone-87.png");
            }
            if (appDescriptor.getIcon(80) != null){
                iconsArray.addString("Icon-Small-80.png");
            }
            if (appDescriptor.getIcon(76) != null){
                iconsArray.addString("Icon-Ipad-76.png");
            }
            if (appDescriptor.getIcon(75) != null){
                iconsArray.addString("Icon-Iphone-75.png");
            }
            if (appDescriptor.getIcon(72) != null){
                iconsArray.addString("Icon-Large.png");
            }
            if (appDescriptor.getIcon(66) != null){
                iconsArray.addString("Icon-Iphone-66.png");
            }
            if (appDescriptor.getIcon(60) != null){
                iconsArray.addString("Icon-Iphone-60.png");
            }
            if (appDescriptor.getIcon(58) != null){
                iconsArray.addString("Icon-Small@2x.png");
            }
            if (appDescriptor.getIcon(57) != null){
                iconsArray.addString("Icon.png");
            }
            if (appDescriptor.getIcon(50) != null){
                iconsArray.addString("Icon-Small-50.png");
            }
            if (appDescriptor.getIcon(48) != null){
                iconsArray.addString("Icon-Small-50.png");
            }
            if (appDescriptor.getIcon(44) != null) {
                iconsArray.addString("Icon-Iphone-44.png");
            }
            if (appDescriptor.getIcon(40) != null){
                iconsArray.addString("Icon-Small-40.png");
            }
            if (appDescriptor.getIcon(29) != null){
                iconsArray.addString("Icon-Small.png");
            }
        }

        // Supported orientations follow autoOrients and aspectRatio. With autoOrients true and
        // aspectRatio absent or any, all four orientations are listed. A portrait or landscape
        // aspectRatio lists its two orientations even when autoOrients is false. Every other case
        // lists portrait only.
        Plist.ArrayNode orientationsArray =
            dict.putArray("UISupportedInterfaceOrientations");
        if ((appDescriptor.autoOrients() != null && appDescriptor.autoOrients()) ||
            (initialAspectRatio != null && !initialAspectRatio.equals(ANY))) {
            if (initialAspectRatio == null ||
                initialAspectRatio.equals(PORTRAIT) ||
                initialAspectRatio.equals(ANY)) {
                orientationsArray.addString(ORIENTATION_PORTRAIT);
                orientationsArray.addString(ORIENTATION_PORTRAIT_UPSIDE_DOWN);
            }

            if (initialAspectRatio == null ||
                initialAspectRatio.equals(LANDSCAPE) ||
                initialAspectRatio.equals(ANY)) {
                orientationsArray.addString(ORIENTATION_LANDSCAPE_RIGHT);
                orientationsArray.addString(ORIENTATION_LANDSCAPE_LEFT);
            }
        } else {
            orientationsArray.addString(ORIENTATION_PORTRAIT);
        }

        // Required extension ids are listed whenever the descriptor returns a set; an empty set
        // yields an empty Extensions array.
        Set<String> extensions = appDescriptor.getRequiredExtensions();
        if (extensions != null) {
            Plist.ArrayNode extensionsArray = dict.putArray("Extensions");
            for (String extensionid : extensions) {
                extensionsArray.addString(extensionid);
            }
        }

        // Save the AIR Sdk version to Info.plist.
        dict.putString("CTAirSdkVersion", SDK.getVersion());
        dict.putBoolean("CTHideAneSymbols", m_hideAneSymbols);

        // The presence of the "aps-environment" entitlement indicates
        // that the application is using push notifications.
        boolean pushNotificationEnabled = ((appDescriptor.iosEntitlements() != null) &&
                (appDescriptor.iosEntitlements().contains(
                    PUSH_NOTIFICATION_ENTITLEMENT_KEY)));
        dict.putBoolean("CTPushNotificationEnabled", pushNotificationEnabled);


        // UIRequiresFullScreen is false only when multitasking is enabled.
        // Multitasking also requires a launch storyboard and all iPad
        // orientations.
        Boolean multiTaskingEnabled = appDescriptor.multiTask();
        // UIRequiresFullScreen is true unless multitask is explicitly true.
        dict.putBoolean("UIRequiresFullScreen",
            (((multiTaskingEnabled == null) || multiTaskingEnabled == false)));
        // Multitasking requires autoOrients true, aspectRatio any and a launch storyboard in the
        // package. It also writes the iPad orientation list with all four values.
        if ((appDescriptor.multiTask() != null) &&
                (appDescriptor.multiTask()==true)) {
            if (
                (appDescriptor.autoOrients() == null ||
                 appDescriptor.autoOrients() == false) ||
                (initialAspectRatio == null || !initialAspectRatio.equals(ANY)))
            {
                throw new InvalidInputException("Error:" + "In application " +
                        "descriptor, <aspectRatio> must be 'any' and " +
                        "<autoOrients> must be 'true', if <multitasking> " +
                        "is 'true'.");
            }

            String launchScreenFileName =
                (appDescriptor.launchScreen()!=null) ?
                appDescriptor.launchScreen() : "";
            String assetsCarFileName = (appDescriptor.assetsCar()!=null) ?
                appDescriptor.assetsCar() : "";
            boolean launchScreenFilePresent = false;
            boolean assetsCarFilePresent = false;
            SortedMap<String, File> pkgSources =
                ((IPAPackager) m_packager).getPackageSources();
            Set<String> keySet       = pkgSources.keySet();
            Iterator<String> keyIterator = keySet.iterator();
            String key;
            while (keyIterator.hasNext()) {
                key      = keyIterator.next();
                File file    = pkgSources.get(key);
                LogDebugMsg("File: key=" + key +" value:" + file.getName());
                // The launch screen is found by a substring test on each source path, so the name
                // LaunchScreen.storyboardc matches a path such as
                // res/LaunchScreen.storyboardc/Info.plist. assets.car must match a source file
                // name exactly.
                if (file.getPath().contains(launchScreenFileName)) {
                    launchScreenFilePresent = true;
                }
                if (file.getName().equals(assetsCarFileName)) {
                    assetsCarFilePresent = true;
                }
            }

            // An empty launch screen name fails here, even though the substring test above matches
            // every path for it.
            if (launchScreenFileName.equals("") || !launchScreenFilePresent) {
                throw new InvalidInputException(
                        "Error:Launch screen storyboard file missing from package");
            }
            // The storyboard name drops .storyboardc and anything after it:
            // LaunchScreen.storyboardc becomes LaunchScreen, and a name without that suffix is
            // used whole.
            dict.putString("UILaunchStoryboardName",
                    launchScreenFileName.substring(
                        0,
                        (launchScreenFileName.indexOf(".storyboardc")!=-1) ?
                         launchScreenFileName.indexOf(".storyboardc"):
                         launchScreenFileName.length()
                    ));

            if (!assetsCarFilePresent) {
                System.out.println("Warning: Storyboard might depend on " +
                    "assets.car. Please check.");
            }

            Plist.ArrayNode orientationsArrayIPad =
                dict.putArray("UISupportedInterfaceOrientations~ipad");
            orientationsArrayIPad.addString(ORIENTATION_PORTRAIT);
            orientationsArrayIPad.
                addString(ORIENTATION_PORTRAIT_UPSIDE_DOWN);
            orientationsArrayIPad.
                addString(ORIENTATION_LANDSCAPE_LEFT);
            orientationsArrayIPad.addString(ORIENTATION_LANDSCAPE_RIGHT);
        }

        // Fonts are embedded only when the fragment supplied no UIAppFonts entry. Otherwise the
        // fragment's list is kept and no font files are added.
        Plist.PlistNode fontArray = dict.getNode("UIAppFonts");
        if (fontArray == null)
        {
            List<String> supportedFontsName
                = getApplicationDescriptor().embedFontsName();
            List<String> supportedFontsPath
                = getApplicationDescriptor().embedFontsPath();
            List<String> subListFontsName = new ArrayList<String>();

            if(supportedFontsName != null && supportedFontsName.size() > 0)
            {
                Plist.ArrayNode supportedFontsArray = dict.putArray("UIAppFonts");
                for(int index=0; index<supportedFontsName.size(); index++)
                {
                    // Each font is registered and packaged under its PostScript name, a dot, the
                    // NFD-normalized descriptor name and the path's extension. For example name
                    // Bold, path fonts/bold.ttf and PostScript name MyFont-Bold give
                    // MyFont-Bold.Bold.ttf.
                    String fileName = Normalizer
                        .normalize(supportedFontsName.get(index),
                                   Normalizer.Form.NFD);
                    // A name already seen earlier in the list is skipped, so the first path given
                    // for a name wins.
                    subListFontsName = supportedFontsName.subList(0,index);
                    if(!subListFontsName.contains(fileName))
                    {
                        String supportedFontsPathAtIndex
                            = Utils.performPlatformUnicodePathNormalization(
                                supportedFontsPath.get(index));
                        if(supportedFontsPath.get(index)
                           .startsWith(File.separator))
                        {
                            supportedFontsPathAtIndex
                                = File.separator + supportedFontsPathAtIndex;
                        }
                        File fontFile = new File(supportedFontsPathAtIndex);
                        // The extension keeps its dot, so fonts/bold.ttf yields .ttf.
                        int i = supportedFontsPathAtIndex.lastIndexOf('.');
                        String ext = supportedFontsPathAtIndex.substring(i);
                        try
                        {
                            Font f = Font.createFont(Font.TRUETYPE_FONT,
                                                     fontFile);
                            String fontName = f.getPSName();
                            if(!supportedFontsArray.indicatesSupportFor(
                                   fontName + "." + fileName + ext))
                            {
                                supportedFontsArray.addString(
                                    fontName + "." + fileName + ext);
                                addFileFromStream(
                                    fontName + "." + fileName + ext,
                                    new FileInputStream(fontFile),
                                    DEFAULT_FILE_PERMISSONS, true);
                            }
                        }
                        catch(Exception e)
                        {
                            // A file that Font.createFont cannot read as TrueType is skipped with
                            // a warning instead of failing the package.
                            System.out.println("Warning :: FontFile format " +
                                               "Exception. " +
                                               supportedFontsPathAtIndex +
                                               " is not a valid font");
                        }
                    }
                }
            }
        }

        // Info.plist is added in UTF-8, signed and compressed. processBytes routes its bytes to
        // the signer's Info.plist digest.
        addData(plist.getXMLString().getBytes("UTF-8"), INFO_PLIST,
                new Date(), true, true);
    }

    /**
     * Adds MainWindow.nib from <sdk>/lib/aot/lib, or from lib-tvos for tvOS, and adds
     * MainWindow-iPad.nib for every platform except tvOS. It reads m_supportedPlatform directly,
     * so it must run after addInfoPlist, which fills that field. A missing nib raises
     * SDKDamagedException naming the file.
     */
    public void addMainWindowNib()
            throws IOException, SDKDamagedException {
        String libDir = "lib";
        if(m_supportedPlatform.equals("tvOS")) {
            libDir = "lib-tvos";
        }
        File mainWindowNib = new File(getAirIosSDKDir(),
                libDir + File.separator + MAIN_WINDOW_NIB);

        if (!mainWindowNib.exists()) {
            throw new SDKDamagedException(MAIN_WINDOW_NIB);
        }

        addFile(mainWindowNib, MAIN_WINDOW_NIB, true, DEFAULT_FILE_PERMISSONS);
        if(!m_supportedPlatform.equals("tvOS")) {
            File mainWindowIPadNib = new File(getAirIosSDKDir(),
                libDir + File.separator + MAIN_WINDOW_IPAD_NIB);

            if (!mainWindowIPadNib.exists()) {
                throw new SDKDamagedException(MAIN_WINDOW_IPAD_NIB);
            }

            addFile(mainWindowIPadNib, MAIN_WINDOW_IPAD_NIB, true,
                    DEFAULT_FILE_PERMISSONS);
        }
    }


    /**
     * Loads a bundled resource relative to this class's package, falls back to the classpath root,
     * and adds it under the same name.
     */
    private void addFileFromResource(String name, boolean addToSignature)
        throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        // Try again, but with a leading /
        if (in == null)
            in = getClass().getResourceAsStream("/" + name);
        addFileFromStream(name, in, DEFAULT_FILE_PERMISSONS, addToSignature);
    }

    /**
     * Adds CodeResources as a symlink entry whose content is the link target
     * _CodeSignature/CodeResources, and leaves it out of the signature.
     */
    public void addCodeResources()
        throws IOException {
        addFileFromStream(CODE_RESOURCES_LINK,
            new ByteArrayInputStream(SIGNATURES_PATH.getBytes()),
            SYMLINK_FILE_PERMISSIONS, false);
    }

    /**
     * Adds the bundled localizable strings resource under <lang>.lproj for each language the
     * packager supports, in list order.
     */
    private void addLocalizationResources() throws IOException {
        List<String> supportedLanguages =
            ((IPAPackager) m_packager).getSupportedLanguagesList(
                    getApplicationDescriptor());
        for (int index=0; index < supportedLanguages.size(); index++) {
            String localizationPath = supportedLanguages.get(index)
                + ".lproj/com.adobe.air.localizable.strings";
            addFileFromResource(localizationPath, true);
        }
    }

    @Override
    protected String getSignaturesPath() {
        return SIGNATURES_PATH;
    }

    /**
     * Zip path of a folder that would share the executable's name; for filename MyApp it is
     * Payload/MyApp.app/MyApp/. addFile(FileRecord, ...) refuses to create it.
     */
    protected String getBlacklistedPath() {
        return "Payload/"+getApplicationDescriptor().filename()
                +".app/"+getApplicationDescriptor().filename()
                +"/";
    }

    /**
     * Last step for every entry. It rejects duplicate paths, creates each parent folder entry
     * once, transforms icon images and skips files the descriptor lists as icons. A skipped icon
     * path is still recorded in filesInIpa, so a later entry at the same path is rejected.
     */
    @Override
    protected void addFile(UCFOutputStream.FileRecord record, InputStream data,
        boolean addToSignature, boolean compress)
        throws IOException, InvalidInputException {

        String path = record.path;
        // Check whether the file to be added is already there.
        if(filesInIpa.contains(path)){
            throw new InvalidInputException("Conflict in file name : "+path);
        }
        // If it is not present then add it to Ipa
        String [] pathParts = getZipPath(record).split("/");
        // Folders come from the zip path. For filename MyApp and path img/a.png the parts are
        // Payload, MyApp.app, img and a.png, giving the folder entries Payload/,
        // Payload/MyApp.app/ and Payload/MyApp.app/img/.
        String currentFolder = "";

        // Icons listed in the descriptor are not copied under their own path.
        Collection <String> iconsList = getApplicationDescriptor().appIcons();
        boolean copy = true;

         for(String iconName : iconsList)
         {
            if(path.equals(iconName))
            {
                copy = false;
                break;
            }
         }

        // Add each parent folder once. A folder at <filename>.app/<filename>
        // conflicts with the executable and is rejected.
        for (int i=0; copy && (i<pathParts.length-1); i++) {
            currentFolder = currentFolder + pathParts[i] + "/" ;
            if (!m_addedFolders.contains(currentFolder)) {
                if (currentFolder.equals(getBlacklistedPath()) ) {
                    throw new InvalidInputException("Folder " +
                        pathParts[i] + " has conflicting name " +
                        "with <filename> in application descriptor." +
                        " Please rename to avoid conflict.");
                }
                // Add folder entry with no content.
                UCFOutputStream.FileRecord parentRecord = new UCFOutputStream.FileRecord(record);
                // Folder records are absolute, so getZipPath uses their path unchanged. They are
                // added outside the signature and uncompressed.
                parentRecord.path = currentFolder;
                parentRecord.permissions = FOLDER_FILE_PERMISSIONS;
                parentRecord.absolute=true;
                super.addFile(parentRecord, new EmptyInputStream(), false, false);
                m_addedFolders.add(currentFolder);
           }
        }
        // Icon-Small-50.png gets a transparent border.
        if (record.path.equals("Icon-Small-50.png"))
        {
            // Icon-Small-50.png gets a transparent border of width 1 before the metadata step
            // below reads the stream.
            data = PNGUtils.addTransparentBorder(data, 1);
        }

        String []iconPaths ={"Icon.png", "Icon@2x.png", "Icon-Small.png", "Icon-Small@2x.png",
                             "Icon-Large.png", "Icon@2x-Large.png","Icon-Small-50.png","Icon-Small-50@2x.png", "Icon-Small@2x.png", "Icon-Small-40.png",
                             "Icon-Small-80.png", "Icon-Ipad-76.png", "Icon-Ipad-152.png", "Icon-Iphone-60.png", "Icon-Iphone-120.png", "Icon-Iphone-44.png", "Icon-Iphone-66.png", "Icon-Iphone-75.png", "Icon-Iphone-87.png", "Icon-Iphone-180.png", "iTunesArtwork", "iTunesArtwork@2x"};

        // Each fixed-name icon and both artwork files get PNG metadata holding the SDK version and
        // the descriptor bytes.
        if(Arrays.asList(iconPaths).contains(record.path))
            {
                data = PNGUtils.updatePNGMetadata(data, "Software", "Adobe AIR for iOS ", SDK.getVersion(), "XML:com.adobe.air", getApplicationDescriptor().getBytes());
            }

        if (copy) {
            super.addFile(record, data, addToSignature, compress);
        }
        filesInIpa.add(path);
    }

    /**
     * Non-absolute records go inside the app bundle: record path Icon.png with filename MyApp
     * becomes Payload/MyApp.app/Icon.png. Absolute records keep their path as given.
     */
    @Override
    protected String getZipPath(UCFOutputStream.FileRecord record) {
        if (record.absolute) {
            // For adding symlinks or other folder
            // paths - e.g. AppName.app/Symlinks
            return record.path;
        } else {
            return "Payload/"
                    + getApplicationDescriptor().filename()
                    + ".app/" + record.path;
        }
    }

    /**
     * Feeds the bytes of signature-relevant files to the signer as they are written, except in
     * simulator builds. Exact matches are tested before substring matches. The app's own
     * Info.plist and CodeResources therefore go to the app digests, while a path such as
     * Frameworks/X.framework/Info.plist goes to the framework digest.
     */
    protected void processBytes(String path, byte[] bytes,  int numBytes) {
        if (!m_simulator) {
            if (path.equals(INFO_PLIST) ) {
                ((IPASigner)codeSigner).updateInfoPlistDigest(bytes, numBytes);
            } else if (path.equals(SIGNATURES_PATH)) {
                ((IPASigner)codeSigner).updateCodeResourcesDigest(bytes,
                        numBytes);
            } else if (path.contains(INFO_PLIST)) {
                // This is the Framework's Info.plist file;
                ((IPASigner)codeSigner).updateFrameworkInfoPlistDigest(
                        bytes, numBytes);
            } else if (path.contains(SIGNATURES_PATH)) {
                // This is the Framework's CodeResources file;
                ((IPASigner)codeSigner).updateFrameworkCodeResourcesDigest(
                        bytes, numBytes);
            }
        }
    }

    /**
     * Lets CompileTask carry the kind of a failure from a pool thread back to the caller, which
     * rethrows it with throwAppropriateException.
     */
    enum IPAOutputStreamExceptionType
    {
        NOEXCEPTION,
        IOEXCEPTION,
        INVALIDINPUTEXCEPTION,
        SDKDAMAGEDEXCEPTION
    };

    /**
     * Runs createIosBinary on a pool thread. Runnable.run cannot throw checked exceptions, so a
     * failure is stored as a type code and message. The submitting thread reads getExceptionCode
     * after awaitTermination. Only the message survives; the original stack trace and cause are
     * dropped.
     */
    class CompileTask implements Runnable
    {
        private int m_arch;
        private boolean m_compileShell;
        private File m_executable;
        private int m_verbose;
        private IPAOutputStreamExceptionType m_exceptionCode;
        private String m_exceptionMessage;
        public IPAOutputStreamExceptionType getExceptionCode()
        {
            return m_exceptionCode;
        }
        /**
         * Rethrows the stored failure as a new exception of the matching type; with NOEXCEPTION it
         * returns normally.
         */
        public void throwAppropriateException() throws InvalidInputException, SDKDamagedException, IOException
        {
            switch(m_exceptionCode)
            {
                case INVALIDINPUTEXCEPTION:
                    throw new InvalidInputException(m_exceptionMessage);
                case SDKDAMAGEDEXCEPTION:
                    throw new SDKDamagedException(m_exceptionMessage);
                case IOEXCEPTION:
                    throw new IOException(m_exceptionMessage);
                default:
                    return;
            }
        }
        public File getExecutable()
        {
            return m_executable;
        }
        public CompileTask(boolean compileShell, int arch, int verbosity)
        {
            m_arch = arch;
            m_compileShell = compileShell;
            m_verbose = verbosity;
            m_executable = null;
            m_exceptionMessage = "";
            m_exceptionCode = IPAOutputStreamExceptionType.NOEXCEPTION;
        }
        public void run()
        {
            try
            {
                m_executable = createIosBinary(m_compileShell, m_arch);
            }
            catch(InvalidInputException e)
            {
                m_exceptionCode =
                    IPAOutputStreamExceptionType.INVALIDINPUTEXCEPTION;
                m_exceptionMessage = e.getMessage();
            }
            catch(SDKDamagedException e)
            {
                m_exceptionCode =
                    IPAOutputStreamExceptionType.SDKDAMAGEDEXCEPTION;
                m_exceptionMessage = e.getMessage();
            }
            catch(IOException e)
            {
                m_exceptionCode = IPAOutputStreamExceptionType.IOEXCEPTION;
                m_exceptionMessage = e.getMessage();
            }
            // Any other failure must not be reported as success.
            catch(Exception e){
                m_exceptionCode = IPAOutputStreamExceptionType.IOEXCEPTION;
                m_exceptionMessage = e.getMessage();
            }
        }
    };

    /**
     * Re-signs an unpacked app in tempSignFolder with the bundled codesign and a freshly built
     * entitlements file. A nonzero codesign exit, invalid entitlements or a failure to write them
     * or to start codesign is raised as a SigningException.
     */
    public void resignApp(File tempSignFolder) throws SigningException {
        try{
            EntitlementsPlist list = createNewEntitlementPlist();
            // The entitlements file is created in tempSignFolder under a generated name and passed
            // to codesign by absolute path.
            File entitlementFile = File.createTempFile("entitlement", "xcent", tempSignFolder);
            FileOutputStream fos = new FileOutputStream(entitlementFile);

            fos.write(list.getXMLString().getBytes("UTF-8"));
            fos.close();
            // The signer's certificate thumbprint is the identity passed to --sign.
            String signingIdentity = ((IPASigner)codeSigner).getThumbPrint();

            // Uses the codesign tool bundled under the SDK lib directory at aot/bin/codesign.
            String codesign = Utils.getSDKLibDir() + "/aot/bin/codesign/codesign";
            String appPath = tempSignFolder.getAbsolutePath() + "/Payload/" +
            getApplicationDescriptor().filename()+".app/";
            // codesign signs Payload/<filename>.app/ inside tempSignFolder, and --force replaces
            // any existing signature.
            List<String> signApp = new ArrayList<String>(Arrays.asList(codesign, "--force", "--sign", signingIdentity,
                                                                      "--entitlements", entitlementFile.getAbsolutePath(), appPath));


            Process sign = Utils.execSafely(null, signApp);
            try {
                sign.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Any nonzero exit from codesign fails the re-sign.
            if(sign.exitValue()!=0) {
                throw new SigningException("Signing failed");
            }
        } catch(SigningException e){
            throw e;
        } catch (IOException e) {
            // InvalidInputException, for invalid entitlements, is an IOException too.
            throw new SigningException("Signing failed: " + e.getMessage());
        }
    }

    public void setFrameworkIdentifier(String frameworkIdentifier) {
        m_frameworkIdentifier = frameworkIdentifier;
    }

    /**
     * Signs one embedded framework or Swift runtime library and adds its binary at path. The
     * signer first gets fresh entitlements, an identifier and prepareToSignFramework. On iOS, lipo
     * then splits the binary into armv7 and arm64 slices, each slice is signed, and the slices are
     * joined again. On tvOS a copy is signed as 64-bit only. Temporary files go to outputDir and
     * are deleted afterwards.
     */
    public void finalizeFrameworkSig(String path, File file)
        throws IOException, GeneralSecurityException,
        InvalidInputException {
            String frameworkName = null;

            // lipo is taken from aot/bin/lipo under the SDK lib directory.
            String lipo = Utils.getSDKLibDir()
                            + File.separator +
                            "aot" + File.separator + "bin" +
                            File.separator + "lipo"  + File.separator +
                            "lipo";

            // Each framework gets a freshly built entitlements plist, so nothing carries over from
            // an earlier framework.
            EntitlementsPlist plist = createNewEntitlementPlist();
            ((IPASigner)codeSigner).setFrameworkEntitlementsPlist(plist);

            // Swift runtime dylibs get their own identifier instead of the
            // framework identifier
            if(path.contains("libswift") && path.contains(".dylib"))
            {
                // For a path such as Frameworks/libswiftCore.dylib the name is libswiftCore.dylib.
                // The identifier is the fixed prefix followed by swiftCore, which is the part
                // before the first dot minus its first three characters.
                frameworkName = path.split("/")[1];
                String dylibId = "com.apple.dt.runtime."+frameworkName.split("\\.")[0].substring(3);
                ((IPASigner)codeSigner).setFrameworkIdentifier(dylibId);
                ((IPASigner)codeSigner).prepareToSignFramework(true, file);
            }
            else
            {
                ((IPASigner)codeSigner).setFrameworkIdentifier(m_frameworkIdentifier);
                // Ordinary frameworks use the identifier from setFrameworkIdentifier and go
                // through the base-class step before the signer is prepared.
                super.finalizeFrameworkSig(path, file);
                ((IPASigner)codeSigner).prepareToSignFramework(false, file);
                // The third path part is the binary name: Frameworks/Foo.framework/Foo gives Foo.
                frameworkName = path.split("/")[2];
            }

            if(m_supportedPlatform.equals("iOS")) {
                File dummyFramework = null;
                File dummyFramework2 = null;
                String osName = System.getProperty("os.name");
                // On Windows lipo reads separate copies named <name>32 and <name>64 instead of the
                // file itself; the copies are deleted at the end.
                if(osName.contains("Windows"))
                {// On Windows, lipo works on copies of the framework binary
                    dummyFramework = new File(outputDir.getAbsoluteFile() + File.separator +frameworkName + "32");
                    dummyFramework2 = new File(outputDir.getAbsoluteFile() + File.separator + frameworkName + "64");
                    Utils.copyFileUsingStream(file, dummyFramework);
                    Utils.copyFileUsingStream(file, dummyFramework2);
                }

                // Slices are written to <name>-32 and <name>-64 in outputDir, and the rejoined
                // binary is written to <name> there.
                String destination32 = outputDir.getAbsolutePath() + File.separator + frameworkName + "-32";
                String destination64 = outputDir.getAbsolutePath() + File.separator + frameworkName + "-64";

                // Slice armv7 binary
                List<String> sliceBinary32 = null;
                if(osName.contains("Windows"))
                    sliceBinary32 = new ArrayList<String>(Arrays.asList(lipo, dummyFramework.getAbsolutePath(), "-thin","armv7", "-output", destination32));
                else
                    sliceBinary32 = new ArrayList<String>(Arrays.asList(lipo, file.getAbsolutePath(), "-thin","armv7", "-output", destination32));

                Process thin32 = Utils.execSafely(null, sliceBinary32);
                try {
                    thin32.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Sign armv7 binary
                File executable32 =  new File(destination32);
                ((IPASigner)codeSigner).setMachoFile(executable32);
                ((IPASigner)codeSigner).signMacho(32);

                //Slice 64 file
                List<String> sliceBinary64 = null;
                if(osName.contains("Windows"))
                    sliceBinary64 = new ArrayList<String>(Arrays.asList(lipo, dummyFramework2.getAbsolutePath(), "-thin","arm64", "-output", destination64));
                else
                    sliceBinary64 = new ArrayList<String>(Arrays.asList(lipo, file.getAbsolutePath(), "-thin","arm64", "-output", destination64));

                Process thin64 = Utils.execSafely(null, sliceBinary64);
                try {
                    thin64.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Sign arm64 binary
                File executable64 = new File(destination64);
                ((IPASigner)codeSigner).setMachoFile(executable64);
                ((IPASigner)codeSigner).signMacho(64);

                String outputFile = outputDir.getAbsolutePath() + File.separator + frameworkName;

                List<String> combineBinaries = new ArrayList<String>(Arrays.asList(lipo, "-create", executable32.getAbsolutePath(),
                        executable64.getAbsolutePath(), "-output", outputFile));


                Process combine = Utils.execSafely(null, combineBinaries);
                try {
                    combine.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                File frameworkBinary = new File(outputFile);

                // The rejoined binary is added with executable permissions and included in the
                // signature, after all three lipo runs and both slice signatures.
                addFile(frameworkBinary, path,true, EXECUTABLE_FILE_PERMISSIONS);

                if(osName.contains("Windows"))
                {
                    Utils.deleteAll(dummyFramework);
                    Utils.deleteAll(dummyFramework2);
                }
                Utils.deleteAll(executable32);
                Utils.deleteAll(executable64);
                Utils.deleteAll(frameworkBinary);
            }
            else if(m_supportedPlatform.equals("tvOS")) {
                // tvOS has one architecture, so a copy of the binary is signed as 64-bit with no
                // split or rejoin.
                File executable64 = new File(outputDir.getAbsoluteFile() + File.separator + frameworkName);
                Utils.copyFileUsingStream(file, executable64);
                ((IPASigner)codeSigner).setMachoFile(executable64);
                ((IPASigner)codeSigner).signMacho(64);
                addFile(executable64, path,true, EXECUTABLE_FILE_PERMISSIONS);
                Utils.deleteAll(executable64);
            }
    }

    /**
     * Completes the package. On devices it embeds the provisioning profile and prepares signing.
     * It then compiles, adds stripped SWFs, signs each architecture and adds the executable under
     * the descriptor file name. The finally block deletes the temporary executables whether or not
     * packaging succeeded, and deletes the compile temp folders only at verbosity 0.
     */
    public void finalizeSig() throws IOException, GeneralSecurityException,
            InvalidInputException {

        File executable32 =  null;
        File executable64 =  null;

        try {

            if ((!m_simulator)) {
                // A device build without a provisioning profile fails before any compile starts.
                if ( m_mobileProvisionProfile == null ) {
                    throw new InvalidInputException(
                        "Provisioning profile not specified.");
                }

                // The profile is embedded as embedded.mobileprovision and included in the
                // signature.
                if (m_mobileProvisionProfile != null)
                    addFile(m_mobileProvisionProfile,
                            EMBEDDED_PROVISIONING_PROFILE, true);

                EntitlementsPlist plist = createNewEntitlementPlist();
                ((IPASigner)codeSigner).setEntitlementsPlist(plist);
                ((IPASigner)codeSigner).setAppIdentifier(
                    getApplicationDescriptor().id());
            }
            try {
                ExecutorService pool = null;
                CompileTask compileTask32 = null;
                // The 32-bit task runs for simulator builds and for iOS devices; tvOS gets a
                // one-thread pool for the 64-bit task alone. The 64-bit task runs only with HMAOT
                // enabled on a device, so a simulator build compiles only the 32-bit task.
                if (m_simulator ||
                    (getSupportedPlatform() != null &&
                    getSupportedPlatform().equals("iOS")))
                {
                    pool = Executors.newFixedThreadPool(2);
                    compileTask32 = new CompileTask(false, 32, m_verbose);
                    pool.execute(compileTask32);
                }
                else
                {
                    pool = Executors.newFixedThreadPool(1);
                }
                CompileTask compileTask64 = new CompileTask(false, 64, m_verbose);

                if((m_useHMAOT) && (!m_simulator))
                        pool.execute(compileTask64);

                // shutdown lets the submitted tasks finish, and the unbounded awaitTermination
                // blocks until every compile has ended, so the results read below are complete.
                pool.shutdown();
                pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

                if (   (    m_simulator)
                    || ((getSupportedPlatform() != null) &&
                        getSupportedPlatform().equals("iOS")))
                {
                    // A failure is rethrown on this thread with the type the task recorded.
                    if (     (compileTask32 != null)
                        &&(   compileTask32.getExceptionCode()
                           != IPAOutputStreamExceptionType.NOEXCEPTION))
                    {
                        compileTask32.throwAppropriateException();
                    }
                    else
                    {
                        executable32 = compileTask32.getExecutable();
                    }
                }

                if ((m_useHMAOT) && (!m_simulator)) {
                    if ( compileTask64.getExceptionCode() != IPAOutputStreamExceptionType.NOEXCEPTION) {
                        compileTask64.throwAppropriateException();
                    }
                    else {
                    executable64 = compileTask64.getExecutable();
                    }
                }
            } catch (InterruptedException e) {
                throw new IOException();
            }


            // The compile tasks set m_strippedSWFs; when it is null, no stripped SWFs are added.
            if (m_strippedSWFs != null) {
                // From SWF version 20 on, stripped SWFs listed as external are
                // copied out of the package instead of being added to it.
                // In interpreter mode all swfs are added.
                boolean packageStrippedSwfsSeparately = (!m_useInterpreter && (Utils.getSWFVersion(m_rootSwf) >= SWF_VERSION_20));
                Set<String> keySet = m_strippedSWFs.keySet();
                Iterator<String> keyIterator = keySet.iterator();
                while (keyIterator.hasNext()) {
                    String swfFileKey = keyIterator.next();
                    File strippedSwfFile = m_strippedSWFs.get(swfFileKey);
                    LogDebugMsg("Stripped swf: key="+swfFileKey + " value:"
                                + strippedSwfFile.getName());
                    if (strippedSwfFile.exists()) {
                        // Only keys listed exactly in the descriptor's externalSwfs leave the
                        // package, and only at SWF version 20 or later. Every other stripped SWF
                        // is added, signed, at its original path in NFD form.
                        if (packageStrippedSwfsSeparately && getApplicationDescriptor().externalSwfs() != null &&
                                getApplicationDescriptor().externalSwfs().contains(swfFileKey)) { // add to a different dir
                            copyExternalSwfToFolder(strippedSwfFile, swfFileKey);
                        } else {
                        // Add  SWF at same path as before
                            LogDebugMsg("Adding stripped swf " +
                                        strippedSwfFile.getName() +
                                        " to package");
                            swfFileKey = Normalizer
                                .normalize(swfFileKey,
                                           Normalizer.Form.NFD);
                            addFile(strippedSwfFile, swfFileKey, true,
                                    DEFAULT_FILE_PERMISSONS);
                        }
                    }
                }
            }

            // Signing order: base-class finalization, signer preparation, the 32-bit slice on iOS,
            // and then, below, the 64-bit slice. Each slice is signed before lipo combines them.
            if (!m_simulator) {
                super.finalizeSig();
                ((IPASigner) codeSigner).prepareToSign();
                if (getSupportedPlatform() != null && getSupportedPlatform().equals("iOS")
                        && executable32 != null) {
                    ((IPASigner) codeSigner).setMachoFile(executable32);
                    ((IPASigner)codeSigner).signMacho(32);
                }
            }

            if ((m_useHMAOT) && (!m_simulator)) {
                ((IPASigner)codeSigner).setMachoFile(executable64);
                ((IPASigner)codeSigner).signMacho(64);

                // On iOS with both slices, lipo joins them into a fataot temp file in outputDir;
                // otherwise the 64-bit binary is used alone. Without HMAOT, or on the simulator,
                // the 32-bit binary is the executable.
                if (getSupportedPlatform() != null && getSupportedPlatform().equals("iOS")
                        && executable32 != null) {
                    m_executable = File.createTempFile("fataot", null, outputDir);
                    createUniversalexecutable(executable32.getAbsolutePath(),
                            executable64.getAbsolutePath(),
                                              m_executable.getAbsolutePath());
                }
                else{
                    m_executable = executable64;
                }
            }
            else {
                m_executable = executable32;
            }

            // The executable is added under the descriptor file name with executable permissions
            // and with addToSignature false.
            addFile(m_executable, getApplicationDescriptor().filename(),
                false, EXECUTABLE_FILE_PERMISSIONS);


        }
        finally {
            // Cleanup temporary files, if any
            if (m_executable != null) {
                // m_executable may be the fataot file or one of the per-architecture binaries; it
                // is deleted and cleared in every case.
                m_executable.delete();
                m_executable = null;
            }

            // The temporary executables are deleted whether or not packaging succeeded. On tvOS,
            // m_executable and executable64 can be the same file; the second delete of it just
            // returns false.
            if (executable32 != null && getSupportedPlatform() != null
                    && getSupportedPlatform().equals("iOS")) {
                executable32.delete();
                executable32 = null;
            }
            if (executable64 != null) {
                executable64.delete();
                executable64 = null;
            }

            // Cleanup the temp folder after we have copied the stripped SWF to external folder
            if (getVerbose() == 0) {
                // Cleanup only if verbose is 0
                for (File tempFolder : m_tempFolders) {
                    // At verbosity above 0 the compile temp folders stay on disk.
                    if (tempFolder != null && tempFolder.exists()) {
                        Utils.deleteAll(tempFolder);
                    }
                }
            }

        }
    }

    /**
     * Wraps the varargs in a mutable list, so callers can add arguments afterwards.
     */
    protected static ArrayList<String> createArgs(String... args) {
        return new ArrayList<String>(Arrays.asList(args));
    }

    /**
     * Copies a stripped SWF into externalStrippedSwfs under the current working directory and
     * keeps its package-relative folders. content/old/main.swf goes to
     * externalStrippedSwfs/content/old/main.swf, and main.swf goes to
     * externalStrippedSwfs/main.swf. Missing folders are created first.
     */
    private void copyExternalSwfToFolder(File strippedSwf, String strippedSwfDestString) throws IOException {

        File srcFile = new File(strippedSwfDestString);
        String strippedSwfsFolderName = "externalStrippedSwfs"; // Creates in current working dirctory
        String destDirString = srcFile.getParent();
        File destDir;

        if (destDirString != null) { // means swf is within some folder in source. For ex content/oldContent/main.swf
            destDir = new File(strippedSwfsFolderName + File.separator + destDirString);
        } else {
            destDir = new File(strippedSwfsFolderName);
        }

        // Create the directories required to put the file
        if( !destDir.exists() ) {
            destDir.mkdirs();
        }

        File destFile = new File(strippedSwfsFolderName + File.separator + strippedSwfDestString);
        Utils.copyTo(strippedSwf, destFile);
        LogDebugMsg("Stripped swf copied as " + destFile.toString());
    }

    /**
     * Builds entitlements from a template keyed by the application identifier prefix and the app
     * id. The prefix comes from the provisioning profile, or is empty when none is set.
     * get-task-allow is added only if the template lacks it, as true for certificates that are not
     * distribution certificates. The descriptor's entitlements fragment is merged last, and a
     * fragment that fails to parse becomes InvalidInputException.
     */
    private EntitlementsPlist createNewEntitlementPlist() throws InvalidInputException {
        ApplicationDescriptor appDescriptor = getApplicationDescriptor();
        String applicationIdentifierPrefix =((m_mobileProvisionProfile != null)?
                                getAppIdentifierPrefix(
                                    m_mobileProvisionProfile): "");
        EntitlementsPlist plist = EntitlementsPlist.newTemplate(
                                applicationIdentifierPrefix, appDescriptor.id());
        Plist.DictionaryNode dict = plist.getRootDictionary();

        if (dict.getNode(GET_TASK_ENTITLEMENT) == null) {
            boolean isDistributionCert =
                ((IPASigner)codeSigner).isDistributionCert();
            dict.putBoolean(GET_TASK_ENTITLEMENT, !isDistributionCert);
        }
        if (appDescriptor.iosEntitlements() != null) {
            try {
                dict.addDictionaryFragment(appDescriptor.iosEntitlements());
            } catch (IOException e) {
                throw new InvalidInputException("Invalid "
                        + "entitlements fragment: " + e.getMessage());
            }
        }
        return plist;
    }

    /**
     * Scans the profile as whitespace-separated tokens for the ApplicationIdentifierPrefix key.
     * The next token must be <array>, and the token after it is split on angle brackets.
     * <string>XYZ</string> splits into an empty part, string, XYZ and /string, so element 2, XYZ,
     * is returned. Reaching the end without finding the key throws InvalidInputException.
     */
    private String getAppIdentifierPrefix(File mobileProvisioningProfile)
        throws InvalidInputException {
        try {
            Scanner s =
                new Scanner(new BufferedReader(
                            new FileReader(mobileProvisioningProfile)));
            do {
                if (s.hasNext() == false) {
                    throw new InvalidInputException("Malformed provisioning "
                            + "profile: ApplicationIdentifierPrefix not found.");
                }
            } while (!s.next().equals("<key>ApplicationIdentifierPrefix</key>"));
            // get values
            if (!s.next().equals("<array>")) {
                throw new InvalidInputException("Malformed provisioning "
                        + "profile: unexpected token after "
                        + "ApplicationIdentifierPrefix.");
            }

            String[] prefix = s.next().split("<|>");
            s.close();

            return prefix[2];
        } catch (IOException ie) {
            throw new InvalidInputException(
                "Unable to open provisioning profile.");
        }
    }

    /**
     * Finds the Platform key followed by <array> in the profile's tokens and returns the text of
     * the next element, for example tvOS from <string>tvOS</string>. The loop condition
     * short-circuits: a token that is not the key consumes nothing more. After the key, one more
     * token is consumed; if it is not <array>, scanning resumes after it.
     */
    private String getSupportedPlatformFromProfile(File mobileProvisioningProfile)
        throws InvalidInputException {
        try {
            Scanner s =
                new Scanner(new BufferedReader(
                            new FileReader(mobileProvisioningProfile)));
            do {
                if (s.hasNext() == false) {
                    throw new InvalidInputException("Malformed provisioning "
                            + "profile: Supported Platform not found.");
                }
            } while (!s.next().equals("<key>Platform</key>") ||
                     !s.next().equals("<array>"));

            String[] platformParts = s.next().split("<|>");
            s.close();
            return platformParts[2];
        }
        catch(FileNotFoundException fe)
        {
            throw new InvalidInputException(fe.getMessage());
        }
        catch (IOException ie) {
            throw new InvalidInputException(
                "Unable to open provisioning profile.");
        }
    }

    /**
     * The temporary root SWF is deleted before the base stream closes, so the compile in
     * finalizeSig must already have read it.
     */
    public void close()
        throws IOException {
        // Delete the temp swf
        if (m_tempSwf != null)
            m_tempSwf.delete();

        super.close();
    }

    public void setOptimizeLevel(int optLevel) {
        m_optimizeLevel = optLevel;
    }

    public void setInlineLevel(int inlineLevel) {
        m_inlineLevel = inlineLevel;
    }

    protected long determineFilePermissions(File file){
        return DEFAULT_FILE_PERMISSONS;
    }

    public void setVerbose(int verbosity) {
        m_verbose = verbosity;
    }

    public int getVerbose() {
        return m_verbose;
    }

    public void setCompressSWF(boolean compressSWFFlag) {
        m_compressSWF = compressSWFFlag;
    }

    public boolean getCompressSWF() {
        return m_compressSWF;
    }

    public void setDebug(boolean debugFlag) {
        m_debug = debugFlag;
    }

    public void setNoStrip(boolean stripFlag) {
        m_noStrip = stripFlag;
    }

    public void setEnableSSC(boolean enableSSC) {
        m_enableSSC = enableSSC;
    }

    public void setModuleSplitLimit(int splitLimit) {
        m_moduleSplitLimit = splitLimit;
    }

    public void setPoolSize(int poolSize) {
        m_poolSize = poolSize;
    }

    public void setForce32Bit(boolean force32Bit) {
        m_force32Bit = force32Bit;
    }

    public void setStackSize(String stackSize) {
        m_stackSize = stackSize;
    }

    public void setLogAOTPerf(boolean logPerf) {
        m_logPerf = logPerf;
    }

    public void setHideAneSymbols(boolean hide) {
        m_hideAneSymbols = hide;
    }

    public void setGenerateDSYM(boolean genDSYM) {
        m_generateDSYM = genDSYM;
    }

    public void setDebugRuntime(boolean debugRuntimeFlag) {
        m_debugRuntime = debugRuntimeFlag;
    }

    public void setDebugBuiltins(boolean debugBuiltinsFlag) {
        m_debugBuiltins = debugBuiltinsFlag;
    }

    public void setSamplerEnabled(boolean samplerEnabledFlag) {
        m_samplerEnabled = samplerEnabledFlag;
    }

    /**
     * Stores the host and moves the debug mode to ConnectMode. If listen mode was already
     * requested, the mode becomes ConflictMode and an IOException is thrown; the host is stored
     * even then.
     */
    public void setForOutgoingDebuggingConnection(String debugHost,
        int debugPort)
        throws IOException {
        m_debugHost = debugHost;
        if (mDebugMode == DebuggingModes.DebugMode.ListenMode ||
            mDebugMode == DebuggingModes.DebugMode.ConflictMode) {
            mDebugMode = DebuggingModes.DebugMode.ConflictMode;
            throw new IOException(
                "setForIncomingDebuggerConnection and "
                + "setForOutgoingDebuggingConnection are mutually exclusive.");
        }
        else {
            mDebugMode = DebuggingModes.DebugMode.ConnectMode;
        }
    }

    /**
     * Mirror of setForOutgoingDebuggingConnection. The port is stored, and the mode becomes
     * ListenMode unless connect mode was already chosen, in which case it becomes ConflictMode and
     * the call throws.
     */
    public void setForIncomingDebuggerConnection(int portToListenOn)
            throws IOException {
        m_debugPort = portToListenOn;
        if (mDebugMode == DebuggingModes.DebugMode.ConnectMode ||
            mDebugMode == DebuggingModes.DebugMode.ConflictMode) {
            mDebugMode = DebuggingModes.DebugMode.ConflictMode;

            throw new IOException(
                "setForIncomingDebuggerConnection and "
                + "setForOutgoingDebuggingConnection are mutually exclusive.");

        }
        else
        {
            mDebugMode = DebuggingModes.DebugMode.ListenMode;
        }
    }

    public void setUseInterpreter(boolean interpreterFlag) {
        m_useInterpreter = interpreterFlag;
    }

    public boolean getUseInterpreter() {
        return m_useInterpreter;
    }

    /**
     * On by default. Turning it off selects GOAOTCompiler and skips the 64-bit compile tasks in
     * finalizeSig and compileShellApp.
     */
    public void setUseHalfmoonAOT(boolean hmaotFlag) {
        m_useHMAOT = hmaotFlag;
    }

    /**
     * Must be set before a device package's descriptor is added, because getSupportedPlatform
     * reads the platform from this file.
     */
    public void setMobileProvisioningProfile(File mobileProvisionProfile) {
        m_mobileProvisionProfile = mobileProvisionProfile;
    }

    public void setSimulatorFlag(boolean simulatorFlag) {
        m_simulator = simulatorFlag;
    }

    public void setDryRun(boolean dryRun) {
        m_dryRun = dryRun;
    }

    public void setTarget(String target) {
        m_target = target;
    }

    /**
     * Replaces the default SDK location that getAirIosSDKDir would otherwise derive.
     */
    public void setSDKLocation(File sdkDir) {
        m_SDKLocation = sdkDir;
    }

    /**
     * Required for simulator builds, and its path decides the platform: a path containing iPhone
     * means iOS, and any other path means tvOS.
     */
    public void setPlatformSDKLocation(File sdkDir) {
        m_platformSDKLocation = sdkDir;
    }

    public void setTimeout(int timeoutSeconds) {
        m_timeoutSeconds = timeoutSeconds;
    }

    /**
     * Extra ABC files are passed to the compiler as shell ABCs, except in interpreter mode.
     */
    public void addExtraABC(String abc) {
        m_extraABCs.add(new File(abc));
    }

    public void addLinkerOption(String linkoption) {
        m_linkerOptions.add(linkoption);
    }

    /**
     * Builds a shell executable without app content. On iOS a 32-bit task runs, and a 64-bit task
     * runs when HMAOT is on and the host OS name contains Mac. When both ran on iOS, lipo joins
     * them into the 32-bit binary's path minus its last three characters. The per-architecture
     * binaries are then deleted and m_executable is cleared, leaving the joined file on disk.
     */
    public void compileShellApp() throws IOException {
        File executable64 =  null;
        File executable32 =  null;
        try {
            ExecutorService pool = null;
            CompileTask compileTask32 = null;
            if (getSupportedPlatform() != null &&
                getSupportedPlatform().equals("iOS")) {
                pool = Executors.newFixedThreadPool(2);
                compileTask32 = new CompileTask(true, 32, m_verbose);
                pool.execute(compileTask32);
            } else {
                pool = Executors.newFixedThreadPool(1);
            }
            CompileTask compileTask64 = new CompileTask(true, 64, m_verbose);

            if (m_useHMAOT && (System.getProperty("os.name").
                        indexOf("Mac") != -1)) {
                pool.execute(compileTask64);
            }

            pool.shutdown();
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);

            if ((getSupportedPlatform() != null) &&
                getSupportedPlatform().equals("iOS")) {
                if (compileTask32 != null)
                {
                    if (compileTask32.getExceptionCode() != IPAOutputStreamExceptionType.NOEXCEPTION) {
                        compileTask32.throwAppropriateException();
                    }
                    else {
                        executable32 = compileTask32.getExecutable();
                    }
                }
            }

            if (m_useHMAOT && (System.getProperty("os.name").indexOf("Mac") != -1)) {
                if ( compileTask64.getExceptionCode() != IPAOutputStreamExceptionType.NOEXCEPTION) {
                    compileTask64.throwAppropriateException();
                }
                else {
                executable64 = compileTask64.getExecutable();
                }
            }
        } catch (InterruptedException e) {
            throw new IOException();
        }
        if (m_useHMAOT && (System.getProperty("os.name").indexOf("Mac") != -1)) {
            int archLength = 3;
            if (getSupportedPlatform() != null && getSupportedPlatform().equals("iOS")){
                m_executable = new File(executable32.getAbsolutePath().
                        substring(0, executable32.getAbsolutePath().length() - archLength));
                createUniversalexecutable(executable32.getAbsolutePath(),
                        executable64.getAbsolutePath(),
                                          m_executable.getAbsolutePath());
            }
            else{
                m_executable = executable64;
            }
            executable64.delete();
            executable64 = null;
            if ( executable32 != null && getSupportedPlatform() != null && getSupportedPlatform().
                    equals("iOS")){
                executable32.delete();
                executable32 = null;
            }
            m_executable = null;
        }
    }


    public void setRemoteContentURI(String remoteContent) {
        m_remoteContentURI = remoteContent;
    }

    public void setPackageConfiguration(String configType) {
        // The assert runs only when assertions are enabled; otherwise an unknown configuration is
        // stored as given. The flags here are only ever set, never cleared, so a later call with a
        // release configuration keeps earlier debug or simulator flags.
        assert (configType.equals("ipa-test") ||
                configType.equals("ipa-debug") ||
                configType.equals("ipa-app-store") ||
                configType.equals("ipa-ad-hoc") ||
                configType.equals("ipa-test-interpreter") ||
                configType.equals("ipa-debug-interpreter") ||
                configType.equals("ipa-test-interpreter-simulator") ||
                configType.equals("ipa-debug-interpreter-simulator"));

        if (configType.equals("ipa-debug") ||
                configType.equals("ipa-debug-interpreter") ||
                configType.equals("ipa-debug-interpreter-simulator")) {
            m_debug = true;
        }

        if (configType.equals("ipa-test-interpreter-simulator") ||
                configType.equals("ipa-debug-interpreter-simulator")) {
            m_simulator = true;
        }

        if (configType.equals("ipa-app-store")) {
            m_enablePingback = true;
        }
        m_configType = configType;
    }

    public void addExtensionData(ExtensionData data){
        m_extensionsMap.put(data.id, data);
    }

    public ExtensionData getExtensionData(String extension){
        return m_extensionsMap.get(extension);
    }

    public void setLinkAllFrameworks(boolean value)
    {
        m_linkAllFrameworks = value;
    }

    private void LogDebugMsg(String msg) {
    }

    /**
     * Runs the SDK's lipo, or lipo.exe on Windows, to join two slices into out. It runs in the
     * first compile temp folder, so at least one compile must have recorded its folder. At
     * verbosity above 0 the command line is printed. A nonzero exit or an interrupted wait fails
     * as InvalidInputException.
     */
    private void createUniversalexecutable(String executable32Path, String executable64Path, String out)
        throws IOException, InvalidInputException {
        String airIOSSDK = getAirIosSDKDir().getAbsolutePath();
        String exeSuffix = "";
        String osName = System.getProperty("os.name");
        if(osName.contains("Windows")){
            exeSuffix = ".exe";
        }
        List<String> args = createArgs(airIOSSDK + File.separator + "bin" +
                File.separator + "lipo" + File.separator + "lipo" + exeSuffix, "-create", executable32Path, executable64Path, "-output", out);

        try {
            if (m_verbose > 0) {
                for (String arg : args) {
                    System.out.print(arg+" ");
                }
                System.out.println("");
            }
            Process rProcess = Utils.execSafely(m_tempFolders.get(0), args, true, null);
            if (rProcess.waitFor() != 0)
                throw new InvalidInputException("Compilation failed while executing lipo.");
        } catch (InterruptedException e ) {
            if (m_verbose > 0)
                e.printStackTrace();
            throw new InvalidInputException("Compilation failed " +
                            "while executing lipo.");
        }
    }

    /**
     * On a device it reads the platform from the provisioning profile on the first call, caches it
     * and marks analytics when it is tvOS; if the value is null it answers iOS. For the simulator
     * it is recomputed from the -platformsdk path on every call: a path containing iPhone means
     * iOS, and any other path means tvOS.
     */
    public String getSupportedPlatform() throws InvalidInputException {
        try {
            if (!m_simulator) {
                if (m_supportedPlatform == null) {
                    if ( m_mobileProvisionProfile == null ) {
                        throw new InvalidInputException(
                            "Provisioning profile not specified.");
                    }

                    if (m_mobileProvisionProfile != null) {
                        m_supportedPlatform = getSupportedPlatformFromProfile(
                            m_mobileProvisionProfile);
                    }
                    if(m_supportedPlatform != null
                            && m_supportedPlatform.equals("tvOS")) {
                        ADTAnalytics.m_isAppleTv = true;
                    }
                }
                return m_supportedPlatform == null? "iOS"
                                                  : m_supportedPlatform;
            } else {
                if ( m_platformSDKLocation == null ) {
                    throw new InvalidInputException(
                        "-platformsdk location not specified");
                }
                if(m_platformSDKLocation.getAbsolutePath().contains("iPhone")) {
                    m_supportedPlatform = "iOS";
                }
                else {
                    m_supportedPlatform = "tvOS";
                }
                return m_supportedPlatform;
            }
        } catch(InvalidInputException e) {
            throw e;
        }
    }

    /**
     * Package configuration. With the default app-store value, an unset optimization level becomes
     * 3 and the artwork copies are left out.
     */
    private String m_configType = "ipa-app-store";

    private File m_mobileProvisionProfile = null;
    private boolean m_compressSWF = false;
    /**
     * Also controls printing of the lipo command and deletion of the compile temp folders, which
     * are kept when it is above 0.
     */
    private int     m_verbose = 0;
    private boolean m_debug = false;
    private boolean m_debugRuntime = false;
    private boolean m_debugBuiltins = false;
    private boolean m_samplerEnabled = false;
    private boolean m_useInterpreter = false;
    private boolean m_dryRun = false;
    private boolean m_noStrip = false;
    private boolean m_enableSSC = false;
    private int     m_moduleSplitLimit = 0;
    private int     m_poolSize = 0;
    private boolean m_force32Bit = false;
    private boolean m_logPerf = false;
    private boolean m_hideAneSymbols = false;
    private boolean m_generateDSYM = false;
    private String m_target = "arm-air";
    private String m_stackSize = "1500K";
    private File m_SDKLocation = null;
    private File m_platformSDKLocation = null;
    /**
     * 0 means unset; createIosBinary turns it into 3 for ad-hoc and app-store packages.
     */
    private int m_optimizeLevel = 0;
    private int m_inlineLevel = 0;
    private int m_timeoutSeconds = 0;
    private String m_remoteContentURI = null;

    private ArrayList<String> m_linkerOptions = new ArrayList<String>();
    private ArrayList<File> m_extraABCs = new ArrayList<File>();
    /**
     * Folder zip paths, with a trailing slash, that already have an entry; this keeps each folder
     * from being added twice.
     */
    private Set<String> m_addedFolders = new HashSet<String>();
    /**
     * Record paths already accepted, including icon paths that were not copied; a repeated path
     * raises a name-conflict error.
     */
    private HashSet<String> filesInIpa = new HashSet<String>();
    /**
     * Initial-content SWF for the compiler: either the package file recorded by addFile or the
     * temp copy from addInitialContentFromZipEntry. Its SWF version decides secondary compilation
     * and external SWF copying.
     */
    private File m_rootSwf = null;
    // Temporary copy of the initial content SWF, deleted on close.
    private File m_tempSwf = null;
    private String m_debugHost = null;
    /**
     * Stays -1 until setForIncomingDebuggerConnection stores a port.
     */
    private int  m_debugPort = -1;

    private String m_extLibDir = null;
    private boolean m_linkAllFrameworks = false;
    /**
     * Filled lazily by getSupportedPlatform. Several methods read it directly and rely on that
     * call having already run.
     */
    private String m_supportedPlatform = null;

    /**
     * Keyed by extension id; it keeps insertion order and is handed to the compiler as is.
     */
    private LinkedHashMap<String, ExtensionData> m_extensionsMap =new LinkedHashMap<String, ExtensionData>() ;

    private boolean m_simulator = false;

    private boolean m_enablePingback = false;
    private File m_executable = null;
    /**
     * Stripped SWF files keyed by package path, as produced by the last compile task to finish;
     * finalizeSig reads them.
     */
    private SortedMap<String, File> m_strippedSWFs  = null;
    /**
     * Compile temp folders, appended under a lock by the concurrent compile tasks. The first entry
     * is lipo's working directory, and all of them are deleted at verbosity 0.
     */
    private ArrayList<File>  m_tempFolders = new ArrayList<File>();
    /**
     * True by default, which selects HMAOTCompiler and enables the 64-bit compile on devices.
     */
    private boolean m_useHMAOT = true;
    private String m_frameworkIdentifier;
}
