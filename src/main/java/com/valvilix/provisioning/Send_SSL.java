package com.valvilix.provisioning;

import com.valvilix.provisioning.ConfigurationConstants.ExceptionType;
import com.valvilix.provisioning.ConfigurationConstants.RequestType;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Send_Tcp over a TLS socket; the server is trusted through the JVM's trust settings.
 */
public class Send_SSL extends Send_Tcp {

    public Send_SSL(byte[] b, String i, int p, RequestType r, ExceptionType e) {
        super(b, i, p, r, e);
    }

    @Override
    protected Socket newSocket() throws IOException {
        // The no-argument createSocket gives an unconnected socket; it has no host or port yet.
        return SSLSocketFactory.getDefault().createSocket();
    }
}
