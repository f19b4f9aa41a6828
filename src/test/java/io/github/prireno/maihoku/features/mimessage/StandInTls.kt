package io.github.prireno.maihoku.features.mimessage

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** A certificate for "localhost" that the stand-in servers present and this JVM's HTTPS trusts. */
object StandInTls {
    private val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

    val server: SSLContext = HandshakeCertificates.Builder().heldCertificate(held).build().sslContext()

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build().sslSocketFactory(),
        )
    }
}
