/*
 * timestamp hashes the data, request encodes the DER query around that digest, and post sends it
 * and returns the raw reply. timestamp then parses the reply: it checks the status, takes the
 * token and digs the message imprint out of the token's signed content to compare with the digest.
 * Network and parsing failures become TimestampException; a missing SHA-256 or a failed encoding
 * becomes IllegalStateException.
 */
package com.adobe.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import sun.security.pkcs.PKCS7;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;

/**
 * An RFC 3161 client: it asks a time-stamp authority, over HTTP, for a token on the SHA-256
 * digest of some data, and checks the answer (status granted, message imprint).
 */
public class Timestamper
{
    /**
     * Applied separately to connecting and to reading, so one request may wait about twice this
     * long.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * @return the DER time-stamp token (a CMS ContentInfo) on the SHA-256 of data
     * @throws TimestampException when the server does not answer, refuses or answers wrongly
     */
    public static byte[] timestamp(String url, byte[] data) throws TimestampException
    {
        byte[] digest;
        try
        {
            digest = MessageDigest.getInstance("SHA-256").digest(data);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
        byte[] response;
        try
        {
            response = post(url, request(digest));
        }
        catch (IOException e)
        {
            // Covers connection errors and the non-200 replies that post turns into IOException.
            throw new TimestampException("Could not get a time stamp from " + url + ": " + e.getMessage());
        }
        try
        {
            // The reply is a sequence of the status info (whose first member is the integer
            // status) and an optional token.
            DerInputStream resp = new DerValue(response).toDerInputStream();
            DerInputStream statusInfo = resp.getDerValue().toDerInputStream();
            int status = statusInfo.getInteger();
            // 0 granted, 1 granted with modifications
            if (status > 1 || resp.available() == 0)
            {
                throw new TimestampException("The time-stamp server " + url + " refused the request (status " + status + ")");
            }
            byte[] token = resp.getDerValue().toByteArray();
            // The token's signed content is the TSTInfo: version, policy OID, message imprint, and
            // more after.
            DerInputStream tstInfo = new DerValue(new PKCS7(token).getContentInfo().getData()).toDerInputStream();
            // Version and policy are read only to move past them to the imprint.
            tstInfo.getInteger();
            tstInfo.getOID();
            DerInputStream imprint = tstInfo.getDerValue().toDerInputStream();
            AlgorithmId alg = AlgorithmId.parse(imprint.getDerValue());
            if (!alg.getOID().equals(AlgorithmId.SHA256_oid) || !Arrays.equals(imprint.getOctetString(), digest))
            {
                throw new TimestampException("The time stamp from " + url + " is not on the data sent");
            }
            return token;
        }
        catch (IOException | RuntimeException e)
        {
            if (e instanceof TimestampException)
            {
                throw (TimestampException) e;
            }
            throw new TimestampException("The time-stamp server " + url + " sent a malformed response");
        }
    }

    /** TimeStampReq: version 1, the SHA-256 message imprint, a nonce, and certReq true. */
    private static byte[] request(byte[] digest)
    {
        try
        {
            DerOutputStream imprint = new DerOutputStream();
            new AlgorithmId(AlgorithmId.SHA256_oid).encode(imprint);
            imprint.putOctetString(digest);
            DerOutputStream req = new DerOutputStream();
            req.putInteger(1);
            req.write(DerValue.tag_Sequence, imprint);
            // A 64-bit nonce, always in 0 to 2^64-1 since this BigInteger constructor never yields
            // a negative value.
            req.putInteger(new BigInteger(64, new SecureRandom()));
            // Asks the authority to put its certificate in the token.
            req.putBoolean(true);
            DerOutputStream out = new DerOutputStream();
            // Wraps version, imprint, nonce and certReq in the outer sequence.
            out.write(DerValue.tag_Sequence, req);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] post(String url, byte[] request) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        // The content type for RFC 3161 queries over HTTP.
        c.setRequestProperty("Content-Type", "application/timestamp-query");
        try (OutputStream out = c.getOutputStream())
        {
            out.write(request);
        }
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
        }
        try (InputStream in = c.getInputStream())
        {
            return in.readAllBytes();
        }
    }
}
