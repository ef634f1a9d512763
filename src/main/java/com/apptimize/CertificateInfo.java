package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/** The subject of a signing certificate, as event attributes. */
class CertificateInfo extends HashMap<String, Object> {
    CertificateInfo(X509Certificate certificate) {
        // The only entry is the subject's distinguished name, in RFC 2253 form.
        put("", certificate.getSubjectX500Principal().getName());
    }
}
