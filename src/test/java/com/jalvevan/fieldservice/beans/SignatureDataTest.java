/*
 * Checks, with Robolectric, that SignatureData gives no signature and Utilities.getHttpGet adds no
 * signature header when the test has set no user; once a user is set, the signature must equal the
 * MD5 hex of "user:MD5hex(password):timestamp", and the request must carry the user name,
 * timestamp and signature in X-mobileCC headers.
 */
package com.jalvevan.fieldservice.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalvevan.fieldservice.AppTestSupport;
import com.jalvevan.fieldservice.Utilities;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class SignatureDataTest {

    /**
     * BigInteger(1, digest) reads the 16 bytes as a positive number, so a high first bit cannot
     * make it negative. "%032x" pads to 32 hex digits, so a digest with leading zero digits still
     * gives full-length text.
     */
    static String md5hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void requestsAreSignedWithUserPasswordAndTimestamp() throws Exception {
        assertNull(new SignatureData(RuntimeEnvironment.getApplication()).getSignature());
        assertNull(Utilities.getHttpGet("http://localhost/", new SignatureData(RuntimeEnvironment.getApplication()))
                .getFirstHeader("X-mobileCC-signature"));

        // md5("campo4") starts with a zero, which the hex text must keep.
        AppTestSupport.setUser("tecnico1", "campo4");
        SignatureData data = new SignatureData(RuntimeEnvironment.getApplication());
        // The timestamp comes from the same object that signed, so the expected hash is built from
        // exactly the text it hashed.
        assertEquals(md5hex("tecnico1:" + md5hex("campo4") + ":" + data.getTimestamp()), data.getSignature());
        HttpGet get = Utilities.getHttpGet("http://localhost/", data);
        assertEquals("tecnico1", get.getFirstHeader("X-mobileCC-username").getValue());
        assertEquals(data.getTimestamp(), get.getFirstHeader("X-mobileCC-timestamp").getValue());
        assertEquals(data.getSignature(), get.getFirstHeader("X-mobileCC-signature").getValue());
    }
}
