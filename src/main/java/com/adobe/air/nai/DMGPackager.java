package com.adobe.air.nai;

import com.adobe.air.ApplicationDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Packages an application as a Mac disk image (.dmg), made by hdiutil, holding the application
 * bundle &lt;filename&gt;.app.
 */
public class DMGPackager extends AppBundlePackager
{
    @Override
    protected void createNativePackage(File air, File work, File output) throws IOException
    {
        ApplicationDescriptor descriptor = getApplicationDescriptor();
        File image = new File(work, "image");
        super.createNativePackage(air, work, new File(image, descriptor.filename() + ".app"));
        run(List.of("hdiutil", "create", "-srcfolder", image.getPath(), "-volname", descriptor.name(),
                "-format", "UDZO", "-ov", output.getPath()));
    }
}
