/*
 * Builds java.security X.509 Certificate objects from a raw Android resource or from an
 * SslCertificate. Both methods return null when parsing fails, and log the exception through
 * Timber.
 */
package gov.weltevel.startsimple.libs;

import android.content.Context;
import android.net.http.SslCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import timber.log.Timber;

public final class CertificateHelper {

    /**
     * Parses the resource stream and closes it in finally, whether or not parsing succeeds. If the
     * bytes are not a valid X.509 certificate, the method logs the error and returns null.
     */
    public static Certificate getCertificateForRawResource(int rawResourceId, Context context) {

        Certificate ca = null;

        InputStream caInput = context.getResources().openRawResource(rawResourceId);

        try {
            ca = CertificateFactory.getInstance("X.509").generateCertificate(caInput);
        } catch (CertificateException e) {
            Timber.e(e, "exception");
        } finally {
            try {
                caInput.close();
            } catch (IOException e) {
                Timber.e(e, "exception");
            }
        }

        return ca;
    }

    public static Certificate convertSSLCertificateToCertificate(SslCertificate sslCertificate) {
        Certificate ca = null;

        // saveState stores the certificate's DER bytes under this key; if the key is absent, no
        // parsing happens and null is returned.
        byte[] derBytes = SslCertificate.saveState(sslCertificate).getByteArray("x509-certificate");

        if (derBytes != null) {
            CertificateFactory cf;
            try {
                cf = CertificateFactory.getInstance("X.509");
                // An in-memory stream holds no system resource, so it is not closed.
                InputStream certBytesStream = new ByteArrayInputStream(derBytes);
                ca = cf.generateCertificate(certBytesStream);
            } catch (CertificateException e) {
                Timber.e(e, "exception");
            }
        }

        return ca;

    }
}
