/*
 * Talks to the trace-processor server over gRPC. GapidClientGrpc defines one unary method per call
 * of the service.Gapid service and returns each reply as a future. Client builds the request
 * protos and unwraps the replies, turning a reply that reports an error into a RuntimeException
 * with the server's message. A trace is loaded with loadCapture first, and the Path.Capture it
 * returns is then passed to each perfettoQuery.
 */
package com.android.tools.sherlock.common.system.server

import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture
import com.google.gapid.proto.service.Service
import com.google.gapid.proto.service.path.Path
import com.google.protobuf.Message
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.MethodDescriptor
import io.grpc.protobuf.ProtoUtils
import io.grpc.stub.ClientCalls

/** The trace viewer's client of a trace-processor server: loads captures and runs SQL on them. */
class Client(private val client: GapidClientGrpc) {
  /** Loads the trace file at [path] on the server; the result names the loaded capture. */
  fun loadCapture(path: String): ListenableFuture<Path.Capture> =
    MoreFutures.transform(client.loadCapture(Service.LoadCaptureRequest.newBuilder().setPath(path).build())) {
      // A reply can succeed as a gRPC call yet still carry an error, so it is thrown here instead
      // of returning the reply's capture.
      if (it.hasError()) throw RuntimeException(it.error.message)
      it.capture
    }

  /** Runs [query] on [capture]; a failed query fails the future with the server's message. */
  fun perfettoQuery(capture: Path.Capture, query: String): ListenableFuture<Service.QueryResult> =
    MoreFutures.transform(
      client.perfettoQuery(Service.PerfettoQueryRequest.newBuilder().setCapture(capture).setQuery(query).build())
    ) {
      // The same check applies to queries; QueryEngineImpl.query then wraps this exception as a
      // QueryFailedException.
      if (it.hasError()) throw RuntimeException(it.error.message)
      it.result
    }

  /**
   * Sends the default empty request and passes the reply through unchecked.
   */
  fun ping(): ListenableFuture<Service.PingResponse> = client.ping(Service.PingRequest.getDefaultInstance())

  /** The calls of the server's `service.Gapid` gRPC service, as futures. */
  class GapidClientGrpc(private val channel: Channel) {
    companion object {
      const val SERVICE_NAME = "service.Gapid"

      /**
       * The default instances give the marshallers their message types; the full name joins
       * service and method, e.g. "service.Gapid/Ping".
       */
      private fun <Req : Message, Resp : Message> method(name: String, req: Req, resp: Resp) =
        MethodDescriptor.newBuilder(ProtoUtils.marshaller(req), ProtoUtils.marshaller(resp))
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, name))
          .build()

      /**
       * The descriptors are built once with the companion and shared by every call.
       */
      val PING = method("Ping", Service.PingRequest.getDefaultInstance(), Service.PingResponse.getDefaultInstance())
      val LOAD_CAPTURE =
        method("LoadCapture", Service.LoadCaptureRequest.getDefaultInstance(), Service.LoadCaptureResponse.getDefaultInstance())
      val PERFETTO_QUERY =
        method("PerfettoQuery", Service.PerfettoQueryRequest.getDefaultInstance(), Service.PerfettoQueryResponse.getDefaultInstance())
    }

    // Each call opens a new ClientCall with CallOptions.DEFAULT, so no deadline is set.
    fun ping(request: Service.PingRequest): ListenableFuture<Service.PingResponse> =
      ClientCalls.futureUnaryCall(channel.newCall(PING, CallOptions.DEFAULT), request)

    fun loadCapture(request: Service.LoadCaptureRequest): ListenableFuture<Service.LoadCaptureResponse> =
      ClientCalls.futureUnaryCall(channel.newCall(LOAD_CAPTURE, CallOptions.DEFAULT), request)

    fun perfettoQuery(request: Service.PerfettoQueryRequest): ListenableFuture<Service.PerfettoQueryResponse> =
      ClientCalls.futureUnaryCall(channel.newCall(PERFETTO_QUERY, CallOptions.DEFAULT), request)
  }
}
