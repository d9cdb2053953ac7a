package com.android.tools.sherlock.common.system.server

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ClientInterceptors
import io.grpc.ForwardingClientCall
import io.grpc.ManagedChannel
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder
import java.io.Closeable
import java.util.concurrent.TimeUnit

/**
 * A gRPC connection to the trace-processor server at a loopback address. Each call carries the
 * server's token. Closing the connection runs [onClose], which shuts the server process down.
 */
open class GapisConnection private constructor(
  private val channel: ManagedChannel?,
  private val token: String,
  private val onClose: () -> Unit,
) : Closeable {
  companion object {
    /** The metadata key under which each call sends the token the server printed. */
    val TOKEN_KEY: Metadata.Key<String> = Metadata.Key.of("auth_token", Metadata.ASCII_STRING_MARSHALLER)

    @JvmField
    val NOT_CONNECTED = GapisConnection(null, "", {})

    fun create(target: String, token: String, onClose: () -> Unit): GapisConnection =
      GapisConnection(NettyChannelBuilder.forTarget(target).usePlaintext().build(), token, onClose)
  }

  val isConnected: Boolean
    get() = channel != null && !channel.isShutdown

  /** Returns a client of the server's Gapid service over this connection. */
  fun createGapidClient(): Client.GapidClientGrpc {
    val channel = checkNotNull(channel) { "Not connected to trace-processor-server" }
    return Client.GapidClientGrpc(ClientInterceptors.intercept(channel, TokenInterceptor(token)))
  }

  override fun close() {
    channel?.shutdownNow()?.awaitTermination(5, TimeUnit.SECONDS)
    onClose()
  }

  private class TokenInterceptor(private val token: String) : ClientInterceptor {
    override fun <ReqT, RespT> interceptCall(
      method: MethodDescriptor<ReqT, RespT>,
      callOptions: CallOptions,
      next: Channel,
    ): ClientCall<ReqT, RespT> =
      object : ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
        override fun start(responseListener: Listener<RespT>, headers: Metadata) {
          headers.put(TOKEN_KEY, token)
          super.start(responseListener, headers)
        }
      }
  }
}
