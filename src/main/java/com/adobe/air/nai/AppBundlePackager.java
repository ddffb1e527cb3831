package com.adobe.air.nai;

import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.Plist;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Packages an application as a Mac application bundle (.app) with its runtime: the application in
 * Contents/Resources, the runtime in Contents/Frameworks and the launcher, named after the
 * descriptor's filename, in Contents/MacOS.
 */
public class AppBundlePackager extends NativePackager
{
    public AppBundlePackager()
    {
        super("MacOS-x86-64");
    }

    @Override
    protected void createNativePackage(File air, File work, File output) throws IOException
    {
        ApplicationDescriptor descriptor = getApplicationDescriptor();
        File contents = new File(output, "Contents");
        extract(air, new File(contents, "Resources"));
        copyRuntime(new File(contents, "Frameworks"), new File(contents, "MacOS/" + descriptor.filename()));
        Plist info = new Plist()
        {
        };
        info.getRootDictionary().putString("CFBundleExecutable", descriptor.filename());
        info.getRootDictionary().putString("CFBundleIdentifier", descriptor.id());
        info.getRootDictionary().putString("CFBundleName", descriptor.name());
        info.getRootDictionary().putString("CFBundleVersion", descriptor.versionNumber());
        info.getRootDictionary().putString("CFBundlePackageType", "APPL");
        Files.writeString(new File(contents, "Info.plist").toPath(), info.getXMLString(), StandardCharsets.UTF_8);
    }
}
