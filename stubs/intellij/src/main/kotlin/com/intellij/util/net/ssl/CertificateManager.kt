// Stand-in for the IntelliJ Platform's com.intellij.util.net.ssl.CertificateManager: the certificates the user chose to trust, kept in memory.
package com.intellij.util.net.ssl

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.CopyOnWriteArraySet
import javax.net.ssl.X509TrustManager

@Service(Service.Level.APP)
class CertificateManager {
  val customTrustManager = MutableTrustManager()

  /** Trusts a server whose certificate was added. */
  class MutableTrustManager : X509TrustManager {
    private val certificates = CopyOnWriteArraySet<X509Certificate>()

    /** Trusts [certificate] from now on; false if it already was. */
    fun addCertificate(certificate: X509Certificate): Boolean = certificates.add(certificate)

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
      if (chain.firstOrNull() !in certificates) throw CertificateException("The server's certificate was not added")
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = checkServerTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = certificates.toTypedArray()
  }

  companion object {
    @JvmStatic
    fun getInstance(): CertificateManager = service()
  }
}
