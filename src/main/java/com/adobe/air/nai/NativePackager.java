package com.adobe.air.nai;

import com.adobe.air.ADT;
import com.adobe.air.ADTException;
import com.adobe.air.AIRPackager;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.InvalidInputException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.ucf.UCF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Base of the packagers that turn an application into a platform's own installer or bundle. The
 * application is first packaged and signed as an .air; that package (with the migration signature
 * added when a migration signer is set) is then turned into the platform's form at the output.
 */
public abstract class NativePackager extends AIRPackager
{
    protected NativePackager(String targetPlatform)
    {
        setAllowAppBundledExtensions(ALLOW_APP_BUNDLED_EXTENSIONS);
        m_targetPlatform = targetPlatform;
    }

    /**
     * Signing options for the platform's own signing of the installer.
     */
    public void setNativeSigningOptions(UCF.SigningOptions options)
    {
        m_nativeSigningOptions = options;
    }

    @Override
    protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor appDescriptor)
    {
        return new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_2_0,
                ApplicationDescriptor.NAMESPACE_3_0,
                new String[] { ApplicationDescriptor.PROFILE_EXTENDED_DESKTOP }, true, true);
    }

    @Override
    public void createPackage() throws GeneralSecurityException, InvalidInputException, IOException
    {
        File output = getOutput();
        // A bundle made by an earlier run is replaced.
        if (output.isDirectory())
            Utils.deleteAll(output);
        super.createPackage();

        File work = Files.createTempDirectory(output.getAbsoluteFile().getParentFile().toPath(), "adt-native").toFile();
        try
        {
            File air = new File(work, "app.air");
            Files.move(output.toPath(), air.toPath());
            if (m_migrationSigner != null)
            {
                File migrated = new File(work, "migrated.air");
                m_migrationSigner.setInput(air);
                m_migrationSigner.setOutput(migrated);
                m_migrationSigner.sign();
                air = migrated;
            }
            createNativePackage(air, work, output);
        }
        finally
        {
            Utils.deleteAll(work);
        }
    }

    /**
     * Turns the signed application package air into the platform's form at output.
     *
     * @param work an empty folder for the intermediate files, removed afterwards
     */
    protected abstract void createNativePackage(File air, File work, File output) throws IOException;

    /**
     * Writes every entry of the package into dir.
     */
    protected static void extract(File air, File dir) throws IOException
    {
        try (ZipFile zip = new ZipFile(air))
        {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
            {
                ZipEntry entry = e.nextElement();
                File f = new File(dir, entry.getName());
                if (entry.isDirectory())
                {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry))
                {
                    Utils.writeOut(in, f);
                }
            }
        }
    }

    /**
     * Copies the SDK's captive runtime for this packager's platform (runtimes/captive/&lt;platform&gt;)
     * into runtimeDir, except its launcher, which becomes the file launcher.
     */
    protected void copyRuntime(File runtimeDir, File launcher) throws IOException
    {
        File runtime = new File(Utils.getSDKLibDir().getParentFile(), "runtimes/captive/" + m_targetPlatform);
        if (!runtime.isDirectory())
            throw new SDKDamagedException("runtimes/captive/" + m_targetPlatform);
        for (File f : runtime.listFiles())
        {
            if (f.getName().startsWith("launcher"))
            {
                launcher.getParentFile().mkdirs();
                Files.copy(f.toPath(), launcher.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            }
            else
            {
                copyTree(f, new File(runtimeDir, f.getName()));
            }
        }
    }

    private static void copyTree(File from, File to) throws IOException
    {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        if (from.isDirectory())
        {
            for (File f : from.listFiles())
                copyTree(f, new File(to, f.getName()));
        }
    }

    /**
     * Runs a tool and waits for it; a non-zero exit ends the packaging with the tool's output.
     */
    protected static void run(List<String> command) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (Utils.run(command, out, out) != 0)
            throw new ADTException(new File(command.get(0)).getName() + " failed: " + out.toString(StandardCharsets.UTF_8).trim(),
                    ADT.ERROR_DEVICE_PACKAGING_TOOL_FAILED);
    }

    /**
     * Runs the SDK's native tool (lib/nai/bin/naip.exe) with the arguments, followed by the
     * native signing options when they are set.
     */
    protected void runNativeTool(String... args) throws IOException
    {
        File naip = new File(Utils.getSDKLibDir(), "nai/bin/naip.exe");
        if (!naip.exists())
            throw new SDKDamagedException(naip.getPath());
        List<String> command = new ArrayList<String>(List.of(naip.getPath()));
        command.addAll(List.of(args));
        if (m_nativeSigningOptions != null)
        {
            add(command, "-keystore", new File(m_nativeSigningOptions.keyStoreFile).getAbsolutePath());
            add(command, "-storepass", m_nativeSigningOptions.storePassword);
            add(command, "-tsa", m_nativeSigningOptions.tsaURL);
        }
        run(command);
    }

    private static void add(List<String> command, String option, String value)
    {
        if (value != null)
        {
            command.add(option);
            command.add(value);
        }
    }

    protected UCF.SigningOptions m_nativeSigningOptions;
}
