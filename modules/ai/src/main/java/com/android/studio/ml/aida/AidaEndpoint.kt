package com.android.studio.ml.aida

import aida.io.grpc.ManagedChannel
import aida.io.grpc.ManagedChannelBuilder
import com.google.labs.aida.proto.AidaEventServiceGrpc
import com.google.labs.aida.proto.AidaServiceGrpc
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.TimeUnit

/**
 * The connection to the AIDA service and its stubs. The address is `host:port` from the system property
 * [ADDRESS_PROPERTY] (default [DEFAULT_ADDRESS], the local AIDA stand-in's default port).
 */
class AidaEndpoint(address: String = System.getProperty(ADDRESS_PROPERTY) ?: DEFAULT_ADDRESS) : Disposable {
  private val channel: ManagedChannel =
    ManagedChannelBuilder.forTarget(address).usePlaintext().build()

  val asyncStub: AidaServiceGrpc.AidaServiceStub = AidaServiceGrpc.newStub(channel)

  val blockingStub: AidaServiceGrpc.AidaServiceBlockingStub = AidaServiceGrpc.newBlockingStub(channel)

  val eventServiceStub: AidaEventServiceGrpc.AidaEventServiceBlockingStub =
    AidaEventServiceGrpc.newBlockingStub(channel)

  val eventServiceAsyncStub: AidaEventServiceGrpc.AidaEventServiceStub = AidaEventServiceGrpc.newStub(channel)

  override fun dispose() {
    channel.shutdownNow().awaitTermination(1, TimeUnit.SECONDS)
  }

  companion object {
    const val ADDRESS_PROPERTY = "aida.endpoint"
    const val DEFAULT_ADDRESS = "localhost:7801"

    private val fallback by lazy { AidaEndpoint() }

    /** The application service when one is registered, else one endpoint shared by the process. */
    @JvmStatic
    fun getInstance(): AidaEndpoint =
      ApplicationManager.getApplication()?.getService(AidaEndpoint::class.java) ?: fallback

    val instance: AidaEndpoint
      @JvmName("instance") get() = getInstance()
  }
}
