package com.adobe.ucf;

import com.adobe.air.ADT;
import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the command line: the argument cursor, the working folder, -help and the signing
 * options (-storetype, -keystore, -storepass, -alias, -keypass, -providerName, -tsa).
 */
public abstract class UCF
{
    /** The signing options of one group, as given on the command line (null when absent). */
    public static class SigningOptions
    {
        public String storeType;
        public String keyStoreFile;
        public String storePassword;
        public String alias;
        public String keyPassword;
        public String providerName;
        public String tsaURL;
    }

    /** A -tsa value that asks for no time stamp. */
    private static final String TSA_NONE = "none";

    /** Shared so that a second password read from stdin finds its line. */
    private static BufferedReader m_stdin;

    protected Arguments args;
    /** Root for relative source paths: the process's working folder until -C changes it. */
    protected File cwd = new File(System.getProperty("user.dir"));

    /** Prints the usage on standard error. */
    protected abstract void printUsage();

    /** The packager that signing options go to. */
    protected abstract ISigner getPackager();

    /** Consumes -help and prints the usage. */
    protected void parseUsage() throws UsageError
    {
        args.accept("-help");
        printUsage();
    }

    /** True when the next token starts a group of signing options. */
    protected boolean signingOptionNext(Arguments a)
    {
        return a.peek("-storetype") || a.peek("-keystore") || a.peek("-storepass") || a.peek("-alias")
                || a.peek("-keypass") || a.peek("-providerName") || a.peek("-tsa");
    }

    /**
     * Consumes one signing option and its value into o. Returns false, consuming nothing, when the
     * next token is not a signing option.
     */
    protected boolean cacheSigningOption(SigningOptions o) throws UsageError
    {
        if (args.acceptEquals("-storetype"))
            o.storeType = args.accept();
        else if (args.acceptEquals("-keystore"))
            o.keyStoreFile = args.accept();
        else if (args.acceptEquals("-storepass"))
            o.storePassword = args.accept();
        else if (args.acceptEquals("-alias"))
            o.alias = args.accept();
        else if (args.acceptEquals("-keypass"))
            o.keyPassword = args.accept();
        else if (args.acceptEquals("-providerName"))
            o.providerName = args.accept();
        else if (args.acceptEquals("-tsa"))
            o.tsaURL = args.accept();
        else
            return false;
        return true;
    }

    /** Consumes a group of signing options without loading the keystore. */
    protected SigningOptions cacheSigningOptions() throws UsageError
    {
        SigningOptions o = new SigningOptions();
        while (cacheSigningOption(o))
        {
        }
        return o;
    }

    /**
     * Consumes a group of signing options, loads the keystore (asking for missing passwords) and
     * gives the key, certificate, chain and time-stamp URL to signer. With a null signer the
     * options are only checked.
     */
    protected void parseSigningOptions(ISigner signer) throws UsageError
    {
        SigningOptions o = cacheSigningOptions();
        if (o.storeType == null)
            throw new UsageError("-storetype is required");

        KeyStore store;
        try
        {
            store = (o.providerName == null) ? KeyStore.getInstance(o.storeType)
                    : KeyStore.getInstance(o.storeType, o.providerName);
        }
        catch (GeneralSecurityException e)
        {
            throw new UsageError("unsupported keystore type " + o.storeType + ": " + e.getMessage());
        }

        File storeFile = (o.keyStoreFile == null) ? null : new File(o.keyStoreFile);
        if (storeFile != null && !storeFile.isFile())
            throw new UsageError("keystore file not found: " + o.keyStoreFile);

        String storePassword = (o.storePassword != null) ? o.storePassword : readPassword("keystore password: ");
        loadStore(store, storeFile, storePassword);

        String alias = findAlias(store, o.alias);
        PrivateKey key = loadKey(store, alias, o.keyPassword != null ? o.keyPassword : storePassword, o.keyPassword != null);

        try
        {
            Certificate cert = store.getCertificate(alias);
            Certificate[] chain = store.getCertificateChain(alias);
            if (chain == null)
                chain = new Certificate[] {cert};
            if (cert instanceof X509Certificate)
                ((X509Certificate) cert).checkValidity();

            if (signer != null)
            {
                signer.setPrivateKey(key);
                signer.setSignerCertificate(cert);
                signer.setCertificateChain(chain);
                // Without -tsa the default service time-stamps; -tsa none turns time stamps off.
                if (o.tsaURL == null)
                    signer.setTimestampURL(ADT.DEFAULT_TSA_URL);
                else
                    signer.setTimestampURL(o.tsaURL.equals(TSA_NONE) ? null : o.tsaURL);
            }
        }
        // Certificate problems end with exit code 8, as ADT's other certificate checks do.
        catch (CertificateExpiredException e)
        {
            throw new UsageError("certificate has expired", 8);
        }
        catch (CertificateNotYetValidException e)
        {
            throw new UsageError("certificate is not yet valid", 8);
        }
        catch (CertificateException e)
        {
            throw new UsageError("not a usable X509 certificate: " + e.getMessage(), 8);
        }
        catch (GeneralSecurityException e)
        {
            throw new UsageError("unable to read the certificate: " + e.getMessage());
        }
    }

    private static void loadStore(KeyStore store, File storeFile, String password) throws UsageError
    {
        char[] pw = password.toCharArray();
        try (InputStream in = (storeFile == null) ? null : new FileInputStream(storeFile))
        {
            store.load(in, pw);
        }
        catch (IOException e)
        {
            if (e.getCause() instanceof UnrecoverableKeyException)
                throw new UsageError("incorrect keystore password");
            throw new UsageError("unable to load keystore: " + e.getMessage());
        }
        catch (GeneralSecurityException e)
        {
            throw new UsageError("unable to load keystore: " + e.getMessage());
        }
    }

    /** The alias given, which must name a key entry, or else the store's only key entry. */
    private static String findAlias(KeyStore store, String alias) throws UsageError
    {
        try
        {
            if (alias != null)
            {
                if (!store.isKeyEntry(alias))
                    throw new UsageError("no key entry for alias " + alias);
                return alias;
            }
            List<String> keys = new ArrayList<String>();
            for (String a : Collections.list(store.aliases()))
            {
                if (store.isKeyEntry(a))
                    keys.add(a);
            }
            if (keys.isEmpty())
                throw new UsageError("no key entry found in keystore");
            if (keys.size() > 1)
                throw new UsageError("keystore has more than one key entry; choose one with -alias");
            return keys.get(0);
        }
        catch (GeneralSecurityException e)
        {
            throw new UsageError("unable to read keystore: " + e.getMessage());
        }
    }

    /**
     * Recovers the private key with password; when that fails and no -keypass was given, asks
     * for the key's own password once.
     */
    private PrivateKey loadKey(KeyStore store, String alias, String password, boolean keyPasswordGiven) throws UsageError
    {
        try
        {
            Key key;
            try
            {
                key = store.getKey(alias, password.toCharArray());
            }
            catch (UnrecoverableKeyException e)
            {
                if (keyPasswordGiven)
                    throw e;
                key = store.getKey(alias, readPassword("key password: ").toCharArray());
            }
            if (!(key instanceof PrivateKey))
                throw new UsageError("no private key for alias " + alias);
            return (PrivateKey) key;
        }
        catch (UnrecoverableKeyException e)
        {
            throw new UsageError("incorrect key password");
        }
        catch (GeneralSecurityException e)
        {
            throw new UsageError("unable to read the private key: " + e.getMessage());
        }
    }

    /**
     * Prints prompt on standard output and reads a password: from the console when there is one,
     * otherwise a line of standard input.
     */
    protected String readPassword(String prompt) throws UsageError
    {
        System.out.print(prompt);
        System.out.flush();
        Console console = System.console();
        if (console != null)
        {
            char[] pw = console.readPassword();
            if (pw == null)
                throw new UsageError("no password given");
            return new String(pw);
        }
        try
        {
            if (m_stdin == null)
                m_stdin = new BufferedReader(new InputStreamReader(System.in));
            String line = m_stdin.readLine();
            if (line == null)
                throw new UsageError("no password given");
            return line;
        }
        catch (IOException e)
        {
            throw new UsageError("unable to read password: " + e.getMessage());
        }
    }
}
