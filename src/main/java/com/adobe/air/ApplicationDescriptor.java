/*
 * Wraps a parsed application descriptor XML document and reads its settings through a validator
 * object whose class is picked from the root element's namespace URI. Most accessors first check
 * the validator against a versioned validator type with instanceof. When the namespace lacks that
 * feature, they return null or a fixed default, so callers must handle absent values. Validation
 * runs in a fixed order: validate(ValidationParams) checks namespace minimums, profiles,
 * extensions and render settings in the XML. The two-argument overload then checks root content,
 * images and external SWFs from the sources map, calling failIfError between stages. The ordered
 * NAMESPACES array defines version order, and two static tables map each namespace to a validator
 * class name and to an API version, which GetPlatformAPIVersion caps by the SWF version.
 */
package com.adobe.air;

import com.adobe.air.validator.ApplicationDescriptorValidator;
import com.adobe.air.validator.ApplicationDescriptorValidator10;
import com.adobe.air.validator.ApplicationDescriptorValidator20;
import com.adobe.air.validator.ApplicationDescriptorValidator210;
import com.adobe.air.validator.ApplicationDescriptorValidator240;
import com.adobe.air.validator.ApplicationDescriptorValidator25;
import com.adobe.air.validator.ApplicationDescriptorValidator250;
import com.adobe.air.validator.ApplicationDescriptorValidator26;
import com.adobe.air.validator.ApplicationDescriptorValidator30;
import com.adobe.air.validator.ApplicationDescriptorValidator31;
import com.adobe.air.validator.ApplicationDescriptorValidator32;
import com.adobe.air.validator.ApplicationDescriptorValidator35;
import com.adobe.air.validator.ApplicationDescriptorValidator36;
import com.adobe.air.validator.ApplicationDescriptorValidator37;
import com.adobe.air.validator.DescriptorValidationException;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NodeList;

/**
 * An object representation of an Air Application Descriptor
 */
public class ApplicationDescriptor extends Descriptor {
	/**
	 * Parameters used for full Application Descriptor validation
	 */
	public static class ValidationParams {
		
		/**
		 * Sets five of the six options and leaves allowAllowBrowserInvocation at its field default
		 * of true. Both constructors assign the other five fields, so their field initializers are
		 * always overwritten and only show the usual values.
		 */
		public ValidationParams(String minimumNamespace, String minimumNamespaceForExtensions, String[] requiredProfiles, 
				boolean allowHTML, boolean allowCrushedPNG) {
			this.minimumNamespace = minimumNamespace;
			this.minimumNamespaceForExtensions = minimumNamespaceForExtensions;
			this.requiredProfiles = requiredProfiles;
			this.allowHTML = allowHTML;
			this.allowCrushedPNG = allowCrushedPNG;
		}
		
		/**
		 * Delegates to the five-argument constructor first, then sets the browser-invocation flag.
		 * Passing false makes validate report error 116 when the descriptor enables browser
		 * invocation.
		 */
		public ValidationParams(String minimumNamespace, String minimumNamespaceForExtensions, String[] requiredProfiles, 
				boolean allowHTML, boolean allowCrushedPNG, boolean allowAllowBrowserInvocation) {
			this(minimumNamespace, minimumNamespaceForExtensions, requiredProfiles, allowHTML, allowCrushedPNG);
			this.allowAllowBrowserInvocation = allowAllowBrowserInvocation;
		}

		/**
		 * The minimum namespace for any field present in this descriptor
		 */
		public String minimumNamespace = NAMESPACE_1_0; 
		/**
		 * The minimum namespace, if any, for any extension present in this descriptor
		 */
		public String minimumNamespaceForExtensions = NAMESPACE_2_5; 
		/**
		 * If non-empty, at least one of these profiles must be supported for the package to be valid
		 */
		public String[] requiredProfiles = new String[0];
		/**
		 * Whether HTML may be used as the initial content for an application
		 */
		public boolean allowHTML = true;
		/**
		 * Whether png files may be crushed or otherwise corrupted
		 */
		public boolean allowCrushedPNG = true;
		/**
		 * Whether to complain about the (illegal) use of allowBrowserInvocation
		 */
		public boolean allowAllowBrowserInvocation = true;
	}

	/**
	 * Each namespace URI names one descriptor schema version. A constant must also appear, in
	 * version order, in NAMESPACES and in both static maps below. Otherwise ordering checks,
	 * validator lookup and API version lookup do not know it.
	 */
	public static final String NAMESPACE_1_0 = "http://ns.adobe.com/air/application/1.0";
	public static final String NAMESPACE_1_1 = "http://ns.adobe.com/air/application/1.1";
	public static final String NAMESPACE_1_5 = "http://ns.adobe.com/air/application/1.5";
	public static final String NAMESPACE_1_5_1 = "http://ns.adobe.com/air/application/1.5.1";
	public static final String NAMESPACE_1_5_2 = "http://ns.adobe.com/air/application/1.5.2";
	public static final String NAMESPACE_1_5_3 = "http://ns.adobe.com/air/application/1.5.3";
	public static final String NAMESPACE_2_0 = "http://ns.adobe.com/air/application/2.0";
	public static final String NAMESPACE_2_5 = "http://ns.adobe.com/air/application/2.5";
	public static final String NAMESPACE_2_6 = "http://ns.adobe.com/air/application/2.6";
	public static final String NAMESPACE_2_7 = "http://ns.adobe.com/air/application/2.7";
	public static final String NAMESPACE_3_0 = "http://ns.adobe.com/air/application/3.0";
	public static final String NAMESPACE_3_1 = "http://ns.adobe.com/air/application/3.1";
	public static final String NAMESPACE_3_2 = "http://ns.adobe.com/air/application/3.2";
	public static final String NAMESPACE_3_3 = "http://ns.adobe.com/air/application/3.3";
	public static final String NAMESPACE_3_4 = "http://ns.adobe.com/air/application/3.4";
	public static final String NAMESPACE_3_5 = "http://ns.adobe.com/air/application/3.5";
	public static final String NAMESPACE_3_6 = "http://ns.adobe.com/air/application/3.6";
	public static final String NAMESPACE_3_7 = "http://ns.adobe.com/air/application/3.7";
	public static final String NAMESPACE_3_8 = "http://ns.adobe.com/air/application/3.8";
	public static final String NAMESPACE_3_9 = "http://ns.adobe.com/air/application/3.9";
	public static final String NAMESPACE_4_0 = "http://ns.adobe.com/air/application/4.0";
	public static final String NAMESPACE_13_0 = "http://ns.adobe.com/air/application/13.0";
	public static final String NAMESPACE_14_0 = "http://ns.adobe.com/air/application/14.0";
	public static final String NAMESPACE_15_0 = "http://ns.adobe.com/air/application/15.0";
	public static final String NAMESPACE_16_0 = "http://ns.adobe.com/air/application/16.0";
	public static final String NAMESPACE_17_0 = "http://ns.adobe.com/air/application/17.0";
	public static final String NAMESPACE_18_0 = "http://ns.adobe.com/air/application/18.0";
	public static final String NAMESPACE_19_0 = "http://ns.adobe.com/air/application/19.0";
	public static final String NAMESPACE_20_0 = "http://ns.adobe.com/air/application/20.0";
	public static final String NAMESPACE_21_0 = "http://ns.adobe.com/air/application/21.0";
	public static final String NAMESPACE_22_0 = "http://ns.adobe.com/air/application/22.0";
	public static final String NAMESPACE_23_0 = "http://ns.adobe.com/air/application/23.0";
	public static final String NAMESPACE_24_0 = "http://ns.adobe.com/air/application/24.0";
	public static final String NAMESPACE_25_0 = "http://ns.adobe.com/air/application/25.0";
	public static final String NAMESPACE_26_0 = "http://ns.adobe.com/air/application/26.0";
    public static final String NAMESPACE_27_0 = "http://ns.adobe.com/air/application/27.0";
    
    /**
     * Profile constants
     */
	public static final String PROFILE_DESKTOP = "desktop";
	public static final String PROFILE_EXTENDED_DESKTOP = "extendedDesktop";
	public static final String PROFILE_MOBILE_DEVICE = "mobileDevice";
	public static final String PROFILE_EXTENDED_MOBILE_DEVICE = "extendedMobileDevice";
	public static final String PROFILE_TV = "tv";
	public static final String PROFILE_EXTENDED_TV = "extendedTV";
	public static final String PROFILE_MOBILE_DEVICE_BASE = "mobileDeviceBase";
	
	/**
	 * The File and InputStream constructors without a flag pass true, the same argument the
	 * validate parameter feeds in the two-argument forms, so the XML is validated while
	 * constructing.
	 */
	public ApplicationDescriptor(File descriptorFile) throws DescriptorValidationException {
		super(descriptorFile, true);
	}

	public ApplicationDescriptor(InputStream in) throws DescriptorValidationException {
		super(in, true);
	}
	
    public ApplicationDescriptor(File descriptorFile, boolean validate) throws DescriptorValidationException {
        super(descriptorFile, validate);
    }

    /**
     * Passes the isiOS flag through to the superclass unchanged; what it changes is decided there.
     */
    public ApplicationDescriptor(File descriptorFile, boolean validate, boolean isiOS) throws DescriptorValidationException {
        super(descriptorFile, validate, isiOS);
    }

    public ApplicationDescriptor(InputStream in, boolean validate) throws DescriptorValidationException {
        super(in, validate);
    }
	
    /**
     * Fully validate this file, and its related files
     * @param params How to customize the validation process
     * @param sources Where to find this file, plus all related files (identified by their package destination)
     * @throws DescriptorValidationException
     */
	public void validate(ValidationParams params, SortedMap<String, File> sources) throws DescriptorValidationException {
		// The XML checks must run first. validateFiles calls failIfError before touching any file,
		// so errors recorded here stop the file stage.
		validate(params);
		boolean allowHTML = params.allowHTML;
		// supportedProfiles exists only on ApplicationDescriptorValidator20, hence the type check.
		// A descriptor whose only profile is tv may not use HTML content. The set {"tv"} has size
		// 1 and hasProfile is true, so allowHTML becomes false, while {"tv", "desktop"} keeps it
		// true. A false params.allowHTML is never turned back to true.
		if(allowHTML && (_validator instanceof ApplicationDescriptorValidator20)) {
			int numProfiles=((ApplicationDescriptorValidator20)_validator).supportedProfiles().size();
			allowHTML=!(numProfiles==1 && hasProfile(PROFILE_TV));
		}
		validateFiles(sources, allowHTML, params.allowCrushedPNG);
	}
	
	/**
	 * Check the the xml of thie file
	 * @param params How to customize the validation process
	 * @throws DescriptorValidationException
	 */
	public void validate(ValidationParams params) throws DescriptorValidationException {
		// Version order comes from positions in NAMESPACES. indexOf gives -1 for a URI not in the
		// array. An unknown root namespace therefore counts as older than every listed minimum and
		// triggers error 307, while an unknown minimumNamespace never does.
		List<String> nameSpacesAsList = Arrays.asList(NAMESPACES);
		
		if (nameSpacesAsList.indexOf(_document.getDocumentElement().getNamespaceURI()) < nameSpacesAsList.indexOf(params.minimumNamespace)) {
			// Example: a 2.0 root sits at index 6 and a 2.5 minimum at index 7. Since 6 < 7, error
			// 307 is dispatched with the argument "2.5", cut from the URI by
			// getVersionFromNamespace.
			dispatchError(307, -1, -1, new String[] {getVersionFromNamespace(params.minimumNamespace)});
		}
		
		// An empty requiredProfiles array skips this check. Otherwise a match on any one listed
		// profile is enough. If none matches, error 306 carries the whole list joined by ", ",
		// e.g. mobileDevice, tv.
		if(params.requiredProfiles.length > 0) {
			boolean foundProfile = false;
			for(String profile : params.requiredProfiles) {
				if(hasProfile(profile)) {
					foundProfile = true;
					break;
				}
			}
			
			if(!foundProfile) {
				dispatchError(306, -1, -1, new String[] {Utils.stringJoin(params.requiredProfiles, ", ")});
			}
		}
		
		// getRequiredExtensions gives null for validators that are not
		// ApplicationDescriptorValidator25, and that null test guards the size call. With at least
		// one extension, a null minimum yields error 112. A root namespace earlier than the
		// minimum yields error 117 with the minimum's version string.
		if(getRequiredExtensions() != null && getRequiredExtensions().size() > 0) {
			if(params.minimumNamespaceForExtensions == null) {
				dispatchError(112);
			} else if(namespaceCompare(params.minimumNamespaceForExtensions) < 0) {
				dispatchError(117, -1, -1, new String[] {getVersionFromNamespace(params.minimumNamespaceForExtensions)});
			}
		}
		
        // The cast takes the validator as an ApplicationDescriptorValidator10. Because of the
        // short-circuit, the validator is only queried when the params forbid the setting.
        if(!params.allowAllowBrowserInvocation && ((ApplicationDescriptorValidator10)_validator).allowBrowserInvocation()) {
            dispatchError(116);
        }
        
        // Depth and stencil settings are accepted only with render mode "direct". A non-null
        // depthAndStencil with any other mode reports error 118 naming that mode. The mode is read
        // from the validator here, not through the null-returning renderMode accessor below.
        if(_validator instanceof ApplicationDescriptorValidator32) {
        	String renderMode = ((ApplicationDescriptorValidator32)_validator).renderMode();
        	if((depthAndStencil() != null) && (!renderMode.equals("direct"))) {
        		dispatchError(118,
        				      -1, 
        				      -1, 
        				      new String[] { renderMode });
        	}
        }
	}
	
    /**
     * Get the root swf file and then it's swf version.
     */
    public int getApplicationRootSWFVersion(SortedMap<String, File> sources) throws InvalidInputException {
        // The validator picks the root content file out of the sources map, and
        // Utils.getSWFVersion then reads the version from that file. Failures are reported as the
        // declared InvalidInputException.
        File rootContent = getValidator().getRootContentFile(sources);
        return Utils.getSWFVersion(rootContent);
    }
	
	/**
	 * Validate all the files related to this Application Descriptor
	 * @param sources	Where to find this file, plus all related files (identified by their package destination)
	 * @param allowHTML Whether or not you're allowed to use an HTML initial "content"
	 * @param allowCrushedPNG Whether or not the png images can be corrupted.
	 * @throws DescriptorValidationException
	 */
	private void validateFiles(SortedMap<String, File> sources, boolean allowHTML, boolean allowCrushedPNG) throws DescriptorValidationException {
		// Precondition: the descriptor must already have a validator. Without one this throws
		// IllegalStateException instead of checking any file.
		if(_validator == null) 
			throw new IllegalStateException("Tried to validate a descriptor's files before its xml");
		
		// Stops on errors already recorded by the XML checks before any file is read.
		failIfError();
		// The validator gets its own TreeMap holding the caller's entries, keyed by package
		// destination in natural String order, rather than the caller's map object.
		TreeMap<String, File> validatorSources = new TreeMap<String, File>();
		validatorSources.putAll(sources);
		getValidator().validateRootContentFile(validatorSources, allowHTML);
		// Calling failIfError after each stage lets root content errors stop the run before images
		// are read, and image errors stop it before external SWFs are checked.
		failIfError();
		getValidator().validateImageFiles(validatorSources, allowCrushedPNG);
		failIfError();
		//the cast in the "if" is to allow for the validator types not implementing this interface to be detected, and not attempt to validation but just pass the check.
		if( (getValidator() instanceof ApplicationDescriptorValidator37) )
		{
			((ApplicationDescriptorValidator37)getValidator()).validateExternalSwfs(validatorSources);
			failIfError();
		}
	}
	
	/**
	 * Validators other than ApplicationDescriptorValidator20 have no profile list, so such
	 * descriptors count as desktop-only: only "desktop" matches.
	 */
	private boolean hasProfile(String profile) throws DescriptorValidationException {
		if(_validator instanceof ApplicationDescriptorValidator20) {
			return (((ApplicationDescriptorValidator20) _validator).supportedProfiles().contains(profile));
		} else {
			return PROFILE_DESKTOP.equals(profile);
		}
	}
	
	/**
	 * Validate a single icon
	 * @param is				The bytestream containing the icon
	 * @param name				The (display) name of the icon file
	 * @param allowCrushedPNG
	 * @throws DescriptorValidationException
	 */
	public void validateIcon(InputStream is, String name, boolean allowCrushedPNG) throws DescriptorValidationException {
		// Checks a single icon given as a stream rather than through the sources map, then calls
		// failIfError so any recorded problem is raised at once.
		getValidator().validateImage(is, name, allowCrushedPNG);
		failIfError();
	}
	
	/**
	 * Validate an InputStream that represents the initial content file
	 * @param is              The bytestream containing the content
	 * @param allowHTML       Whether or not you're allowed to use an HTML initial "content"
	 * @throws DescriptorValidationException
	 */
	public void validateInitialContent(InputStream is, boolean allowHTML) throws DescriptorValidationException {
		// Same pattern as validateIcon, for the initial content: the validator records problems,
		// then failIfError raises them.
		getValidator().validateRootContentFile(is, allowHTML);
		failIfError();
	}
	
	public String filename() {
		// This and several accessors below cast to ApplicationDescriptorValidator10 without a type
		// check, taking every validator to be of that type.
		return ((ApplicationDescriptorValidator10)_validator).filename();
	}
	
	public String initialWindowTitle() {
		String value = ((ApplicationDescriptorValidator10)_validator).initialWindowTitle();
		// Fallback chain: a null or empty title gives name(), and name() gives filename() when
		// blank. The title test uses length, not trim, so a title of spaces is returned as is,
		// while a name of spaces falls through to the filename.
		return ((value == null) || (value.length() == 0)) ? name() : value; // default to returning name if no title is given in descriptor
	}
	
	public String name() {
		String value = ((ApplicationDescriptorValidator10)_validator).name();
		return ((value == null) || (value.trim().length() == 0)) ? filename() : value; // default to returning filename if no name is given in descriptor
	}
	
	/**
	 * Returns the list of localized names in the <name> element. It can be <text xml:lang="${language_code}">${name}</text>
	 */
	public Map<String, String> localizedNames() {
		// Built on the first call and kept in _localizedNames, so later calls return the same map
		// without scanning the document again.
		if(_localizedNames == null)
		{
			_localizedNames = new HashMap<String, String>();
			// getElementsByTagName matches every text element anywhere in the document. The parent
			// check keeps only those directly inside a name element.
			NodeList textList = _document.getElementsByTagName("text");
			
			for(int i = 0; i < textList.getLength(); i++)
			{
				if(textList.item(i).getParentNode().getLocalName().equals("name"))
				{
					// The key is the value of the element's first attribute, read as the language
					// code. When two entries share a language, the later one in document order
					// wins.
					String lang = textList.item(i).getAttributes().item(0).getNodeValue();
					String name = textList.item(i).getTextContent();
					_localizedNames.put(lang, name);
				}
			}
		}
		return _localizedNames;
	}
	
	public String id() {
		try {
			// Any exception here, including one from the cast, yields null instead of propagating.
			return ((ApplicationDescriptorValidator10)_validator).id();
		} catch (Exception ex) {
			return null;
		}
	}
	
	public String getNamespaceURI() {
		return _document.getDocumentElement().getNamespaceURI();
	}

	public String versionNumber() {
		//if namespace is 2.5 or higher use versionNumber otherwise convert the version string with a regex
		if (_validator instanceof ApplicationDescriptorValidator25) {
			return ((ApplicationDescriptorValidator25)_validator).versionNumber();
		}
		
		Pattern pattern = Pattern.compile("(\\d+)(?:\\D+(\\d+))?(?:\\D+(\\d+))?");
		Matcher m = pattern.matcher(((ApplicationDescriptorValidator10)_validator).version());
		String convertedVersion = "";
		// find searches anywhere in the string, so a leading non-digit prefix is skipped. With no
		// digit at all, the method falls through to "1".
		if (m.find()) {
			// m.group() is the entire string; 
			// m.group(n) is the string matching the nth capture group (section of the pattern surrounded by (...) )
			for (int i = 1; i <= m.groupCount(); i++) {
				// Group 1 always matches when find succeeds. At least one part with a trailing dot
				// is therefore appended, and removing the last character never works on an empty
				// string.
				String match = m.group(i);
				if (match != null && match.length() > 0) { // regex matches null capture groups when there is no match
					//Each portion of the version number is capped at 999
					if (Integer.parseInt(match) > 999) {
						convertedVersion += "999.";
					} else {
						convertedVersion += (match + ".");
					}
				}
			}
			//Strip the trailing dot off the end and return it as the version number
			return convertedVersion.substring(0, convertedVersion.length() - 1);
		}
		//Final fallback to ensure that the version is always valid
		return "1";
	}
	
	public String versionLabel() {
		//if namespace is 2.5 or higher use versionLabel otherwise fall back to pre-2.5 implementation of using initd version string
		if (_validator instanceof ApplicationDescriptorValidator25) {
			// For 2.5-style validators an empty versionLabel falls back to versionNumber, so label
			// "" and number 1.0.0 give 1.0.0. Older namespaces return the raw version string that
			// versionNumber parses.
			if (((ApplicationDescriptorValidator25)_validator).versionLabel().equals("")){
				return ((ApplicationDescriptorValidator25)_validator).versionNumber();
			} else {
				return ((ApplicationDescriptorValidator25)_validator).versionLabel();
			}
		}

		return ((ApplicationDescriptorValidator10)_validator).version();

	}
	
	public String copyright() {
		return ((ApplicationDescriptorValidator10)_validator).copyright();
	}
	
	public Boolean visible() {
		return ((ApplicationDescriptorValidator10)_validator).visible();
	}
	
	public String aspectRatio() {
		// From here on, accessors return null when the validator is not of the type that defines
		// the setting. Callers must expect null for descriptors with older namespaces.
		if(_validator instanceof ApplicationDescriptorValidator20) {
			return ((ApplicationDescriptorValidator20)_validator).aspectRatio();
		}
		
		return null;
	}
	
	public String renderMode() {
		if(_validator instanceof ApplicationDescriptorValidator20) {
			return ((ApplicationDescriptorValidator20)_validator).renderMode();
		}
		
		return null;
	}
	
	public Boolean depthAndStencil() {
		if(_validator instanceof ApplicationDescriptorValidator32) {
			return ((ApplicationDescriptorValidator32)_validator).depthAndStencil();
		}
		
		return null;
	}

	public String softKeyboardBehavior() {
		if(_validator instanceof ApplicationDescriptorValidator26) {
			return ((ApplicationDescriptorValidator26)_validator).softKeyboardBehavior();
		}
		
		return null;
	}
	
	public String osxDisplayMode() {
		if(_validator instanceof ApplicationDescriptorValidator36) {
			return ((ApplicationDescriptorValidator36)_validator).osxDisplayMode();
		}
		
		return null;
	}
	
	public Boolean autoOrients() {
		if(_validator instanceof ApplicationDescriptorValidator20) {
			return ((ApplicationDescriptorValidator20)_validator).autoOrients();
		}
		
		return null;
	}
	
	public Boolean androidContainsVideo() {
		if(_validator instanceof ApplicationDescriptorValidator35) {
			return ((ApplicationDescriptorValidator35)_validator).androidContainsVideo();
		}
		
		return null;
	}
	
	public Boolean supportsAndroidTV() {
		// Unlike its neighbours, this returns false rather than null for validators lacking the
		// setting, so unboxing the result never meets null in that case.
		if(_validator instanceof ApplicationDescriptorValidator35) {
			return ((ApplicationDescriptorValidator35)_validator).supportsAndroidTV();
		}
		
		return false;
	}
	
	public String bannerAndroidTV() {
		if(_validator instanceof ApplicationDescriptorValidator35) {
			return ((ApplicationDescriptorValidator35)_validator).androidTVBanner();
		}
		
		return null;
	}
	
	public Boolean webContentsDebugging(){
		if(_validator instanceof ApplicationDescriptorValidator210) {
			return ((ApplicationDescriptorValidator210)_validator).webContentsDebugging();
		}
		
		return null;
	}

	public Boolean disableMediaCodec() {
		if(_validator instanceof ApplicationDescriptorValidator250) {
			return ((ApplicationDescriptorValidator250)_validator).disableMediaCodec();
		}
		
		return null;
	}

	public Boolean fullscreen() {
		if(_validator instanceof ApplicationDescriptorValidator20) {
			return ((ApplicationDescriptorValidator20)_validator).fullScreen();
		}
		
		return null;
	}
	
	public Boolean multiTask() {
		if(_validator instanceof ApplicationDescriptorValidator210) {
			return ((ApplicationDescriptorValidator210)_validator).multiTask();
		}
		
		return null;
	}

	public String launchScreen() {
		if(_validator instanceof ApplicationDescriptorValidator210) {
			return ((ApplicationDescriptorValidator210)_validator).launchScreen();
		}
		
		return null;
	}

	public String assetsCar() {
		if(_validator instanceof ApplicationDescriptorValidator210) {
			return ((ApplicationDescriptorValidator210)_validator).assetsCar();
		}
		
		return null;
	}
	
	public String getIcon(int size) {
		// Looks up the icon path under its size key in the validator's size-to-path map. A size
		// with no entry gives null.
		return ((ApplicationDescriptorValidator10)_validator).appIcons().get(size);
	}
	
	public Dimension getIconDimension(String path) {
		return getValidator().getIconDimension(path);
	}

	public Collection<String> appIcons() {
		// Returns only the paths of the size-keyed map, whereas icons() asks the base validator
		// for its own icon collection.
		return ((ApplicationDescriptorValidator10)_validator).appIcons().values();
	}
	
	public Map<Integer, String> appIconsMap() {
		return ((ApplicationDescriptorValidator10)_validator).appIcons();
	}
	
	public Collection<String> icons() {
		return getValidator().getIcons();
	}
	
	/**
	 * @return null if no initialContent is defined
	 */
	public String initialContent() {
		return ((ApplicationDescriptorValidator10)_validator).initialContent();
	}
	
	public int maxSWFVersion() {
		// Casts to the base validator type, so this works for any namespace's validator.
		return ((ApplicationDescriptorValidator)_validator).getMaximumSWFVersion();
	}

	/**
	 * @return null if no minimumSystemVersion is defined
	 */
	public String getLSMinimumSystemVersion() {
		return ((ApplicationDescriptorValidator)_validator).getLSMinimumSystemVersion();
	}
	
	public String iosInfoAdditions() {
		if(_validator instanceof ApplicationDescriptorValidator20) {
			return ((ApplicationDescriptorValidator20)_validator).infoAdditions();
		}

		return null;

	}
	
	public String iosEntitlements(){
		if(_validator instanceof ApplicationDescriptorValidator31 ) {
			return ((ApplicationDescriptorValidator31)_validator).iosEntitlements();
		}
		
		return null;
	}
	
	/**
	 * @return The iOS display mode from the descriptor, or null if the namespace does not support it
	 */
	public String iosDisplayTagVal(){
		if(_validator instanceof ApplicationDescriptorValidator26 ) {
			return ((ApplicationDescriptorValidator26)_validator).iosDisplayMode();
		}
		
		return null;
	}
	
	public String iosDisplayModeExcludedDevicesVal(){
		if(_validator instanceof ApplicationDescriptorValidator36 ) {
			return ((ApplicationDescriptorValidator36)_validator).iosDisplayModeExcludedDevices();
		}
		
		return null;
	}
	
	public String iosRenderModeCPUDevices(){
		if( (_validator instanceof ApplicationDescriptorValidator37) )
		{
			return ((ApplicationDescriptorValidator37)_validator).iosRenderModeCPUDevices();
		}
		
		return null;
	}
	
	/**
	 * @return True if android color depth is 32-bit, false otherwise
	 */
	public boolean useAndroid32bitColorDepth() {
		// Only ApplicationDescriptorValidator30 instances carry a color depth. 32-bit is detected
		// by equality with COLOR_32_BIT, and every other case, including older namespaces, gives
		// false.
		if(_validator instanceof ApplicationDescriptorValidator30) {
			return ((ApplicationDescriptorValidator30)_validator).androidColorDepth().equals(
					ApplicationDescriptorValidator30.COLOR_32_BIT);
		}
		return false;
	}
	
	public String androidManifestInfo() {
		if(_validator instanceof ApplicationDescriptorValidator25 ) {
			return ((ApplicationDescriptorValidator25)_validator).manifestAdditions();
		}
		
		return null;
	}

	public boolean migrationGracePeriodInEffect()
	{
		// Requires a validator: _validator is dereferenced directly here.
		return _validator.migrationGracePeriodInEffect();
	}
	
	public boolean usePackageSignatureForTimestamps()
	{
		// Defaults to true when _validator is null; otherwise the validator decides.
		boolean result = true;
		//validator may be null
		if (_validator != null)
		{
			result = _validator.usePackageSignatureForTimestamps();
		}
		return result;
	}

	@Override
	public byte[] getBytes() {
		return _descriptorBytes;
	}

	/**
	 * Returns the difference of NAMESPACES positions: positive when the descriptor's namespace is
	 * later than compareTo, zero when equal, negative when earlier. For example, a 3.0 root (index
	 * 10) against 2.5 (index 7) gives 3. A URI missing from the array counts as index -1.
	 */
	public int namespaceCompare(String compareTo) {
		List<String> nameSpacesAsList = Arrays.asList(NAMESPACES);
		int appDescInx = nameSpacesAsList.indexOf(_document.getDocumentElement().getNamespaceURI());
		int compareInx = nameSpacesAsList.indexOf(compareTo);
		
		return appDescInx - compareInx;
	}
	
	public String getNamespaceVersion() {
		return getVersionFromNamespace(getNamespaceURI());
	}
	
	/**
	 * @param namespace
	 * @return The part after the last '/' of the namespace
	 */
	private String getVersionFromNamespace(String namespace) {
		// A namespace ending in /application/3.7 gives "3.7". A string with no slash is returned
		// whole, because lastIndexOf gives -1 and substring then starts at 0.
		return namespace.substring(namespace.lastIndexOf('/')+1);
	}
	
	public Set<String> getRequiredExtensions() {
		// Returns null, not an empty set, for validators lacking extension support, so validate
		// checks for both null and empty.
		if (_validator instanceof ApplicationDescriptorValidator25) {
			return (((ApplicationDescriptorValidator25)_validator).getRequiredExtensions());
		}
		
		return null;
	}
	
	public Set<String> supportedProfiles() {
		// Returns null for validators other than ApplicationDescriptorValidator20, whereas
		// hasProfile treats those descriptors as desktop-only.
		if(_validator instanceof ApplicationDescriptorValidator20) {
			return ((ApplicationDescriptorValidator20)_validator).supportedProfiles();
		}
		
		return null;
	}
	
	public List<String> embedFontsName(){
		// Font names and font paths come from two separate validator lists. Both accessors return
		// null for validators other than ApplicationDescriptorValidator240.
		if(_validator instanceof ApplicationDescriptorValidator240) {
			return (((ApplicationDescriptorValidator240)_validator).embedFontsName());
		}
		
		return null;
	}
	
	public List<String> embedFontsPath(){
		if(_validator instanceof ApplicationDescriptorValidator240) {
			return (((ApplicationDescriptorValidator240)_validator).embedFontsPath());
		}
		
		return null;
	}

	public String getDescriptorFileName()
	{
		return _descriptorFileName;
	}
	
	/**
	 * For a given Air namespace, get the Air Platform API version
	 */
	public static int GetAPIVersionForNSURI(String namespaceURI)
	{
		// No SWF cap is applied here. An unlisted or null URI finds no entry and is rejected with
		// IllegalArgumentException.
		Integer uriVersion = NAMESPACE_APIVERSIONS.get(namespaceURI);
		if(uriVersion== null)
			throw new IllegalArgumentException("Invalid namespaceURI");
		
		return uriVersion;	
	}

	/**
	 * For a given Air namespace and swf version, get the Platform API version
	 */
	public static int GetPlatformAPIVersion(String namespaceURI, int swfVersion)
	{
		// With a null namespaceURI, apiVersion stays at 66, above every SWF mapping, so the SWF
		// version alone decides the result. The swfAPIVersion starting value is always replaced by
		// the switch or by the exception.
		int apiVersion = 66;			/* default to latest */
		int swfAPIVersion = 66;			/* default to latest */
		
		if(namespaceURI != null) {
			Integer uriVersion = NAMESPACE_APIVERSIONS.get(namespaceURI);
			if(uriVersion == null)
				throw new IllegalArgumentException("Invalid namespaceURI");
			
			apiVersion = uriVersion;
		}

		// SWF versions below 9 are treated as 9, so zero or negative inputs map to 1 rather than
		// failing. Versions above 38 reach the default branch and throw.
		if(swfVersion < 9) 
			swfVersion = 9;

		// From SWF 11 on, the mapping is 2 × swfVersion − 11: SWF 11 gives 11, SWF 17 gives 23 and
		// SWF 38 gives 65. SWF 9 and 10 are special cases, giving 1 and 9.
		switch(swfVersion) {
			case(9): 
				swfAPIVersion = 1; /* SWF 9 */
				break;
			case(10):
				swfAPIVersion = 9; /* SWF 10 */
				break;
			case(11):
				swfAPIVersion = 11; /* SWF 11 */
				break;
			case(12):
				swfAPIVersion = 13; /* SWF 12 */
				break;
			case(13):
				swfAPIVersion = 15; /* SWF 13 */
				break;
			case(14):
				swfAPIVersion = 17; /* SWF 14 */
				break;
			case(15):
				swfAPIVersion = 19; /* SWF 15 */
				break;
			case(16):
				swfAPIVersion = 21; /* SWF 16 */
				break;
			case(17):
				swfAPIVersion = 23; /* SWF 17 */
				break;
			case(18):
				swfAPIVersion = 25; /* SWF 18 */
				break;
			case(19):
				swfAPIVersion = 27; /* SWF 19 */
				break;
			case(20):
				swfAPIVersion = 29; /* SWF 20 */
				break;
			case(21):
				swfAPIVersion = 31; /* SWF 21 */
				break;
			case(22):
				swfAPIVersion = 33; /* SWF 22 */
				break;
			case(23):
				swfAPIVersion = 35; /* SWF 23 */
				break;
			case(24):
				swfAPIVersion = 37; /* SWF 24 */
				break;
			case(25):
				swfAPIVersion = 39; /* SWF 25 */
				break;
			case(26):
				swfAPIVersion = 41; /* SWF 26 */
				break;
			case(27):
				swfAPIVersion = 43; /* SWF 27 */
				break;
			case(28):
				swfAPIVersion = 45; /* SWF 28 */
				break;
			case(29):
				swfAPIVersion = 47; /* SWF 29 */
				break;
			case(30):
				swfAPIVersion = 49; /* SWF 30 */
				break;
			case(31):
				swfAPIVersion = 51; /* SWF 31 */
				break;
			case(32):
				swfAPIVersion = 53; /* SWF 32 */
				break;
			case(33):
				swfAPIVersion = 55; /* SWF 33 */
				break;
			case(34):
				swfAPIVersion = 57; /* SWF 34 */
				break;
			case(35):
				swfAPIVersion = 59; /* SWF 35 */
			break;
			case(36):
				swfAPIVersion = 61; /* SWF 36 */
			break;
			case(37):
				swfAPIVersion = 63; /* SWF 37 */
			break;
			case(38):
				swfAPIVersion = 65; /* SWF 38 */
			break;
			default:
				throw new IllegalArgumentException("Invalid swfVersion");
		}
		
		// The result is the smaller of the two. Namespace 3.0 (15) with SWF 17 (23) gives 15, and
		// namespace 27.0 (65) with SWF 13 (15) also gives 15. A null namespace with SWF 38 gives
		// 65.
		if (apiVersion > swfAPIVersion) {
			apiVersion = swfAPIVersion;
		}
		
        return apiVersion;
	}
	
	/**
	 * Array order is version order, and validate and namespaceCompare rely on index positions. A
	 * new namespace must go after the latest one, in version sequence.
	 */
	private final static String[] NAMESPACES = new String[] {
		NAMESPACE_1_0, 
		NAMESPACE_1_1,
		NAMESPACE_1_5,
		NAMESPACE_1_5_1,
		NAMESPACE_1_5_2,
		NAMESPACE_1_5_3,
		NAMESPACE_2_0,
		NAMESPACE_2_5,
		NAMESPACE_2_6,
		NAMESPACE_2_7,
		NAMESPACE_3_0,
		NAMESPACE_3_1,
		NAMESPACE_3_2,
		NAMESPACE_3_3,
		NAMESPACE_3_4,
		NAMESPACE_3_5,
		NAMESPACE_3_6,
		NAMESPACE_3_7,
		NAMESPACE_3_8,
		NAMESPACE_3_9,
		NAMESPACE_4_0,
		NAMESPACE_13_0,
		NAMESPACE_14_0,
		NAMESPACE_15_0,
		NAMESPACE_16_0,
		NAMESPACE_17_0,
		NAMESPACE_18_0,
		NAMESPACE_19_0,
		NAMESPACE_20_0,
		NAMESPACE_21_0,
		NAMESPACE_22_0,
		NAMESPACE_23_0,
		NAMESPACE_24_0,
		NAMESPACE_25_0,
		NAMESPACE_26_0,
		NAMESPACE_27_0
	};
	
	/**
	 * Maps each namespace URI to the fully qualified validator class name returned by
	 * getValidatorClassNameFromNamespaceUri. It becomes read-only once the static block finishes.
	 */
	private final static Map<String, String> NAMESPACE_CLASSNAMES;
	static {
		Map<String, String> tempMap = new HashMap<String, String>();
		tempMap.put(NAMESPACE_1_0, "com.adobe.air.validator.ApplicationDescriptorValidator10");
		tempMap.put(NAMESPACE_1_1, "com.adobe.air.validator.ApplicationDescriptorValidator11");
		tempMap.put(NAMESPACE_1_5, "com.adobe.air.validator.ApplicationDescriptorValidator15");
		tempMap.put(NAMESPACE_1_5_1, "com.adobe.air.validator.ApplicationDescriptorValidator151");
		tempMap.put(NAMESPACE_1_5_2, "com.adobe.air.validator.ApplicationDescriptorValidator152");
		tempMap.put(NAMESPACE_1_5_3, "com.adobe.air.validator.ApplicationDescriptorValidator153");
		tempMap.put(NAMESPACE_2_0, "com.adobe.air.validator.ApplicationDescriptorValidator20");
		tempMap.put(NAMESPACE_2_5, "com.adobe.air.validator.ApplicationDescriptorValidator25");
		tempMap.put(NAMESPACE_2_6, "com.adobe.air.validator.ApplicationDescriptorValidator26");
		tempMap.put(NAMESPACE_2_7, "com.adobe.air.validator.ApplicationDescriptorValidator27");
		tempMap.put(NAMESPACE_3_0, "com.adobe.air.validator.ApplicationDescriptorValidator30");
		tempMap.put(NAMESPACE_3_1, "com.adobe.air.validator.ApplicationDescriptorValidator31");
		tempMap.put(NAMESPACE_3_2, "com.adobe.air.validator.ApplicationDescriptorValidator32");
		tempMap.put(NAMESPACE_3_3, "com.adobe.air.validator.ApplicationDescriptorValidator33");
		tempMap.put(NAMESPACE_3_4, "com.adobe.air.validator.ApplicationDescriptorValidator34");
		tempMap.put(NAMESPACE_3_5, "com.adobe.air.validator.ApplicationDescriptorValidator35");
		tempMap.put(NAMESPACE_3_6, "com.adobe.air.validator.ApplicationDescriptorValidator36");
		tempMap.put(NAMESPACE_3_7, "com.adobe.air.validator.ApplicationDescriptorValidator37");
		tempMap.put(NAMESPACE_3_8, "com.adobe.air.validator.ApplicationDescriptorValidator38");
		tempMap.put(NAMESPACE_3_9, "com.adobe.air.validator.ApplicationDescriptorValidator39");
		tempMap.put(NAMESPACE_4_0, "com.adobe.air.validator.ApplicationDescriptorValidator40");
		tempMap.put(NAMESPACE_13_0, "com.adobe.air.validator.ApplicationDescriptorValidator130");
		tempMap.put(NAMESPACE_14_0, "com.adobe.air.validator.ApplicationDescriptorValidator140");
		tempMap.put(NAMESPACE_15_0, "com.adobe.air.validator.ApplicationDescriptorValidator150");
		tempMap.put(NAMESPACE_16_0, "com.adobe.air.validator.ApplicationDescriptorValidator160");
		tempMap.put(NAMESPACE_17_0, "com.adobe.air.validator.ApplicationDescriptorValidator170");
		tempMap.put(NAMESPACE_18_0, "com.adobe.air.validator.ApplicationDescriptorValidator180");
		tempMap.put(NAMESPACE_19_0, "com.adobe.air.validator.ApplicationDescriptorValidator190");
		tempMap.put(NAMESPACE_20_0, "com.adobe.air.validator.ApplicationDescriptorValidator200");
		tempMap.put(NAMESPACE_21_0, "com.adobe.air.validator.ApplicationDescriptorValidator210");
		tempMap.put(NAMESPACE_22_0, "com.adobe.air.validator.ApplicationDescriptorValidator220");
		tempMap.put(NAMESPACE_23_0, "com.adobe.air.validator.ApplicationDescriptorValidator230");
		tempMap.put(NAMESPACE_24_0, "com.adobe.air.validator.ApplicationDescriptorValidator240");
		tempMap.put(NAMESPACE_25_0, "com.adobe.air.validator.ApplicationDescriptorValidator250");
		tempMap.put(NAMESPACE_26_0, "com.adobe.air.validator.ApplicationDescriptorValidator260");
		tempMap.put(NAMESPACE_27_0, "com.adobe.air.validator.ApplicationDescriptorValidator270");
		
		NAMESPACE_CLASSNAMES = Collections.unmodifiableMap(tempMap);
	}
	/**
	 * API versions per namespace: 1.0 and 1.1 share 1, 1.5.2 and 1.5.3 share 6, and from 2.5 (9)
	 * each later namespace adds 2, up to 65 for 27.0. GetPlatformAPIVersion caps these by the SWF
	 * version.
	 */
	private final static Map<String, Integer> NAMESPACE_APIVERSIONS;
	static {
		Map<String, Integer> versionsTempMap = new HashMap<String,Integer>();
		versionsTempMap.put(NAMESPACE_1_0, 1);
		versionsTempMap.put(NAMESPACE_1_1, 1);
		versionsTempMap.put(NAMESPACE_1_5, 3);
		versionsTempMap.put(NAMESPACE_1_5_1, 4);
		versionsTempMap.put(NAMESPACE_1_5_2, 6);
		versionsTempMap.put(NAMESPACE_1_5_3, 6);
		versionsTempMap.put(NAMESPACE_2_0, 8);
		versionsTempMap.put(NAMESPACE_2_5, 9);
		versionsTempMap.put(NAMESPACE_2_6, 11);
		versionsTempMap.put(NAMESPACE_2_7, 13);
		versionsTempMap.put(NAMESPACE_3_0, 15);
		versionsTempMap.put(NAMESPACE_3_1, 17);
		versionsTempMap.put(NAMESPACE_3_2, 19);
		versionsTempMap.put(NAMESPACE_3_3, 21);
		versionsTempMap.put(NAMESPACE_3_4, 23);
		versionsTempMap.put(NAMESPACE_3_5, 25);
		versionsTempMap.put(NAMESPACE_3_6, 27);
		versionsTempMap.put(NAMESPACE_3_7, 29);
		versionsTempMap.put(NAMESPACE_3_8, 31);
		versionsTempMap.put(NAMESPACE_3_9, 33);
		versionsTempMap.put(NAMESPACE_4_0, 35);
		versionsTempMap.put(NAMESPACE_13_0, 37);
		versionsTempMap.put(NAMESPACE_14_0, 39);
		versionsTempMap.put(NAMESPACE_15_0, 41);
		versionsTempMap.put(NAMESPACE_16_0, 43);
		versionsTempMap.put(NAMESPACE_17_0, 45);
		versionsTempMap.put(NAMESPACE_18_0, 47);
		versionsTempMap.put(NAMESPACE_19_0, 49);
		versionsTempMap.put(NAMESPACE_20_0, 51);
		versionsTempMap.put(NAMESPACE_21_0, 53);
		versionsTempMap.put(NAMESPACE_22_0, 55);
		versionsTempMap.put(NAMESPACE_23_0, 57);
		versionsTempMap.put(NAMESPACE_24_0, 59);
		versionsTempMap.put(NAMESPACE_25_0, 61);
		versionsTempMap.put(NAMESPACE_26_0, 63);
		versionsTempMap.put(NAMESPACE_27_0, 65);
		
		NAMESPACE_APIVERSIONS = Collections.unmodifiableMap(versionsTempMap);
	}
	
	@Override
	protected String getValidatorClassNameFromNamespaceUri(String namespaceUri) {
		// Returns null for a namespace URI not in the table.
		return NAMESPACE_CLASSNAMES.get(namespaceUri);
	}
	
	@Override
	protected ApplicationDescriptorValidator getValidator() {
		// Casts to the base validator type shared by all namespaces. A null _validator simply
		// yields null.
		return (ApplicationDescriptorValidator)_validator;
	}

	/**
	 * @return List of languages the application supports if not null. Only available for namespace 3.2 and later
	 */
	public List<String> supportedLanguages() {
		if (_validator instanceof ApplicationDescriptorValidator32) {
			return ((ApplicationDescriptorValidator32) _validator).supportedLanguages();
		}
		return null;
	}
	
	/**
	 * Returns list of languages sorted for AIR mobile by current namespace
	 *
	 * @return sorted list of language codes.
	 */
	public static final List<String> allSupportedLanguegesByAIRMobile(String currNamespaceVer) {
        // Only the major number before the first dot counts. "26.0" gives 26 and the 18-code list,
        // "3.7" gives 3 and the 15-code list, and 27 or later gives 24 codes. A non-numeric major
        // part makes Integer.valueOf throw NumberFormatException.
        int version = Integer.valueOf(currNamespaceVer.split("\\.")[0]);

		// Each later list contains all codes of the earlier one plus more. Arrays.asList returns
		// fixed-size lists, so add or remove on the result throws UnsupportedOperationException.
		if (version < 25) {
			return Arrays.asList("cs", "de", "en", "es", "fr", "it", "ja", "ko", "nl", "pl", "pt", "ru", "sv", "tr",
					"zh");
		} else if (version < 27) {
			return Arrays.asList("cs", "da", "de", "en", "es", "fr", "it", "iw", "ja", "ko", "nb", "nl", "pl", "pt",
					"ru", "sv", "tr", "zh");
		} else {
			return Arrays.asList("cs", "da", "de", "el", "en", "es", "fi", "fr", "in", "it", "iw", "ja", "ko", "ms",
					"nb", "nl", "pl", "pt", "ru", "sv", "th", "tr", "vi", "zh");
		}
	}

	/**
	 * @return List of externalSwfs in the application if not null. Only available for namespace 3.7 and later
	 */
	public HashSet<String> externalSwfs() {
		// Returns null for validators other than ApplicationDescriptorValidator37, matching
		// validateFiles, which checks external SWFs only for that type.
		if (_validator instanceof ApplicationDescriptorValidator37) {
			return ((ApplicationDescriptorValidator37) _validator).externalSwfs();
		}
		return null;
	}
}
