package com.adobe.air.nai;

import com.adobe.air.ApplicationDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Packages an application as a Linux Debian package, made by dpkg-deb, that installs the
 * application in /opt/&lt;filename&gt;.
 */
public class DEBPackager extends NativePackager
{
    public DEBPackager()
    {
        super("Linux-x86-64");
    }

    @Override
    protected void createNativePackage(File air, File work, File output) throws IOException
    {
        ApplicationDescriptor descriptor = getApplicationDescriptor();
        File root = new File(work, "root");
        extract(air, new File(root, "opt/" + descriptor.filename()));
        File control = new File(root, "DEBIAN/control");
        control.getParentFile().mkdirs();
        Files.writeString(control.toPath(), "Package: " + packageName(descriptor) + "\n"
                + "Version: " + descriptor.versionNumber() + "\n"
                + "Architecture: amd64\n"
                + "Description: " + descriptor.name() + "\n", StandardCharsets.UTF_8);
        run(List.of("dpkg-deb", "--root-owner-group", "--build", root.getPath(), output.getPath()));
    }

    /**
     * The descriptor's id in lower case, as package names must be.
     */
    static String packageName(ApplicationDescriptor descriptor)
    {
        return descriptor.id().toLowerCase();
    }
}
