package com.lantarex.android.pin;

import android.net.SSLCertificateSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The host's part: Robolectric's createSocket() casts its Conscrypt socket to the platform's socket
 * class and fails, so this returns the factory's own delegate's socket. Checks stay in the app.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {
    @RealObject
    private SSLCertificateSocketFactory realObject;

    @Implementation
    protected Socket createSocket() throws IOException {
        SSLSocketFactory delegate = ReflectionHelpers.callInstanceMethod(realObject, "getDelegate");
        return delegate.createSocket();
    }
}
