/*
 * Extracts the signed package into a staging tree at files/opt/<filename>, writes an RPM spec
 * whose install step copies that tree into the build root, then runs rpmbuild so the package lands
 * exactly at the output path. The package name comes from DEBPackager.packageName and the release
 * is fixed at 1.
 */
package com.adobe.air.nai;

import com.adobe.air.ApplicationDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Packages an application as a Linux RPM package, made by rpmbuild, that installs the application
 * in /opt/&lt;filename&gt;.
 */
public class RPMPackager extends NativePackager
{
    public RPMPackager()
    {
        super("Linux-x86-64");
    }

    @Override
    protected void createNativePackage(File air, File work, File output) throws IOException
    {
        ApplicationDescriptor descriptor = getApplicationDescriptor();
        File files = new File(work, "files");
        // The staging tree mirrors the installed layout, so files/opt/<filename> becomes
        // /opt/<filename> once cp -a copies files/. into the build root.
        extract(air, new File(files, "opt/" + descriptor.filename()));
        File spec = new File(work, "app.spec");
        // The %files section lists the whole /opt/<filename> folder as one entry, which takes in
        // everything beneath it.
        Files.writeString(spec.toPath(), "Name: " + DEBPackager.packageName(descriptor) + "\n"
                + "Version: " + descriptor.versionNumber() + "\n"
                + "Release: 1\n"
                + "Summary: " + descriptor.name() + "\n"
                + "License: Unspecified\n"
                + "%description\n" + descriptor.name() + "\n"
                + "%install\ncp -a '" + files.getAbsolutePath() + "'/. %{buildroot}/\n"
                + "%files\n\"/opt/" + descriptor.filename() + "\"\n", StandardCharsets.UTF_8);
        // The path is made absolute so getParent is not null for a bare name; for example, output
        // app.rpm in the current folder sets _rpmdir to that folder's absolute path and
        // _rpmfilename to app.rpm.
        File out = output.getAbsoluteFile();
        // _topdir points rpmbuild's working folders into work, which createPackage deletes
        // afterwards, and -bb builds only the binary package.
        run(List.of("rpmbuild", "-bb", "--quiet",
                "--define", "_topdir " + work.getAbsolutePath(),
                "--define", "_rpmdir " + out.getParent(),
                "--define", "_rpmfilename " + out.getName(),
                spec.getPath()));
    }
}
