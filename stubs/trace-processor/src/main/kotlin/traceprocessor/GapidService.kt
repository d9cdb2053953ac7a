// Stand-in for trace-processor's gRPC service (see Main.kt): one SQLite database per loaded capture.
package traceprocessor

import com.google.gapid.proto.service.Service
import com.google.gapid.proto.service.path.Path
import com.google.protobuf.Message
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.ServerServiceDefinition
import io.grpc.Status
import io.grpc.protobuf.ProtoUtils
import io.grpc.stub.ServerCalls
import io.grpc.stub.StreamObserver
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class GapidService(private val token: String) {
  @Volatile var lastCallMs = System.currentTimeMillis()
    private set

  private val captures = ConcurrentHashMap<String, TraceDatabase>()
  private val nextCaptureId = AtomicInteger()

  private fun <Req : Message, Resp : Message> method(name: String, req: Req, resp: Resp) =
    MethodDescriptor.newBuilder(ProtoUtils.marshaller(req), ProtoUtils.marshaller(resp))
      .setType(MethodDescriptor.MethodType.UNARY)
      .setFullMethodName(MethodDescriptor.generateFullMethodName("service.Gapid", name))
      .build()

  private fun <Req, Resp> unary(body: (Req) -> Resp) =
    ServerCalls.asyncUnaryCall { request: Req, observer: StreamObserver<Resp> ->
      lastCallMs = System.currentTimeMillis()
      observer.onNext(body(request))
      observer.onCompleted()
    }

  fun definition(): ServerServiceDefinition {
    // Only Ping, LoadCapture and PerfettoQuery are registered here, while GAPID's service.Gapid
    // defines many more methods; gRPC answers a call to any method not registered with
    // UNIMPLEMENTED.
    val definition = ServerServiceDefinition.builder("service.Gapid")
      .addMethod(method("Ping", Service.PingRequest.getDefaultInstance(), Service.PingResponse.getDefaultInstance()),
                 unary { _: Service.PingRequest -> Service.PingResponse.getDefaultInstance() })
      .addMethod(method("LoadCapture", Service.LoadCaptureRequest.getDefaultInstance(), Service.LoadCaptureResponse.getDefaultInstance()),
                 unary(::loadCapture))
      .addMethod(method("PerfettoQuery", Service.PerfettoQueryRequest.getDefaultInstance(), Service.PerfettoQueryResponse.getDefaultInstance()),
                 unary(::query))
      .build()
    return if (token.isEmpty()) definition else ServerInterceptors.intercept(definition, TokenCheck(token))
  }

  fun loadCapture(request: Service.LoadCaptureRequest): Service.LoadCaptureResponse {
    val builder = Service.LoadCaptureResponse.newBuilder()
    try {
      val database = TraceDatabase()
      TraceLoader(database).load(File(request.path))
      val id = "capture-${nextCaptureId.incrementAndGet()}"
      captures[id] = database
      builder.setCapture(Path.Capture.newBuilder().setId(id))
    } catch (e: Exception) {
      builder.errorBuilder.setMessage("Failed to load ${request.path}: ${e.message}")
    }
    return builder.build()
  }

  fun query(request: Service.PerfettoQueryRequest): Service.PerfettoQueryResponse {
    val builder = Service.PerfettoQueryResponse.newBuilder()
    val database = captures[request.capture.id]
    if (database == null) {
      builder.errorBuilder.setMessage("Unknown capture '${request.capture.id}'")
    } else {
      try {
        builder.setResult(database.query(request.query))
      } catch (e: Exception) {
        builder.errorBuilder.setMessage(e.message ?: e.toString())
      }
    }
    return builder.build()
  }

  private class TokenCheck(private val token: String) : ServerInterceptor {
    private val key = Metadata.Key.of("auth_token", Metadata.ASCII_STRING_MARSHALLER)

    override fun <ReqT, RespT> interceptCall(
      call: ServerCall<ReqT, RespT>, headers: Metadata, next: ServerCallHandler<ReqT, RespT>
    ): ServerCall.Listener<ReqT> {
      if (headers.get(key) != token) {
        call.close(Status.UNAUTHENTICATED.withDescription("Invalid token"), Metadata())
        return object : ServerCall.Listener<ReqT>() {}
      }
      return next.startCall(call, headers)
    }
  }
}
