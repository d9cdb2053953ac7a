/*
 * Defines the client and server plumbing for a unary RPC service named
 * deploy.service.proto.DeployService, with six calls whose request and response messages are
 * nested types of Service. Each call has a MethodDescriptor that is built on first use and cached
 * in a volatile static field. The three client stubs (async callback, blocking and
 * ListenableFuture) and the server binding all fetch descriptors through the same static getters,
 * so both sides use identical full method names and marshallers. On the server side, bindService
 * pairs each descriptor with a MethodHandlers instance that carries a numeric method id, and
 * MethodHandlers switches on that id to call the matching AsyncService method.
 * getServiceDescriptor builds the service descriptor once, listing all six calls by calling each
 * getter in turn.
 */
package com.android.deploy.service.proto;

import com.android.tools.idea.io.grpc.BindableService;
import com.android.tools.idea.io.grpc.CallOptions;
import com.android.tools.idea.io.grpc.Channel;
import com.android.tools.idea.io.grpc.MethodDescriptor;
import com.android.tools.idea.io.grpc.ServerServiceDefinition;
import com.android.tools.idea.io.grpc.ServiceDescriptor;
import com.android.tools.idea.io.grpc.protobuf.ProtoFileDescriptorSupplier;
import com.android.tools.idea.io.grpc.protobuf.ProtoMethodDescriptorSupplier;
import com.android.tools.idea.io.grpc.protobuf.ProtoServiceDescriptorSupplier;
import com.android.tools.idea.io.grpc.protobuf.ProtoUtils;
import com.android.tools.idea.io.grpc.stub.AbstractAsyncStub;
import com.android.tools.idea.io.grpc.stub.AbstractBlockingStub;
import com.android.tools.idea.io.grpc.stub.AbstractFutureStub;
import com.android.tools.idea.io.grpc.stub.AbstractStub;
import com.android.tools.idea.io.grpc.stub.ClientCalls;
import com.android.tools.idea.io.grpc.stub.ServerCalls;
import com.android.tools.idea.io.grpc.stub.StreamObserver;
import com.android.tools.idea.io.grpc.stub.annotations.GrpcGenerated;
import com.android.tools.idea.io.grpc.stub.annotations.RpcMethod;
import com.android.tools.idea.protobuf.Descriptors;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Holder of static members only: descriptors, stub factories, the server binding and schema
 * suppliers, plus the nested stub and service types that use them.
 */
@GrpcGenerated
public final class DeployServiceGrpc {

  /**
   * Private so the class is never instantiated; every entry point is a static method or a nested
   * type.
   */
  private DeployServiceGrpc() {}

  public static final String SERVICE_NAME = "deploy.service.proto.DeployService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile MethodDescriptor<Service.DeviceRequest,
      Service.DeviceResponse> getGetDevicesMethod;

  /**
   * Returns the GetDevices descriptor, building it at most once through double-checked locking on
   * the class monitor; every later call returns the same instance.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetDevices",
      requestType = Service.DeviceRequest.class,
      responseType = Service.DeviceResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<Service.DeviceRequest,
      Service.DeviceResponse> getGetDevicesMethod() {
    // Local copy so that, once the descriptor exists, the volatile field is read just once on this
    // fast path.
    MethodDescriptor<Service.DeviceRequest, Service.DeviceResponse> getGetDevicesMethod;
    // Unsynchronized first check; after initialization no thread ever enters the lock.
    if ((getGetDevicesMethod = DeployServiceGrpc.getGetDevicesMethod) == null) {
      synchronized (DeployServiceGrpc.class) {
        // Second check under the lock, because another thread may have built and published the
        // descriptor between the first check and acquiring the monitor.
        if ((getGetDevicesMethod = DeployServiceGrpc.getGetDevicesMethod) == null) {
          // The marshallers are built from the messages' default instances, so bytes on the wire
          // are parsed into DeviceRequest and DeviceResponse; the schema supplier lets reflection
          // tools resolve the proto method named GetDevices. The field is assigned only after
          // build() finishes, so no thread sees a half-built descriptor.
          DeployServiceGrpc.getGetDevicesMethod = getGetDevicesMethod =
              MethodDescriptor.<Service.DeviceRequest, Service.DeviceResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "deploy.service.proto.DeployService", "GetDevices"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  Service.DeviceRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Service.DeviceResponse.getDefaultInstance()))
              .setSchemaDescriptor(new DeployServiceMethodDescriptorSupplier("GetDevices"))
              .build();
        }
      }
    }
    return getGetDevicesMethod;
  }

  /**
   * Cached GetClients descriptor; null until getGetClientsMethod first runs, then never changed.
   */
  private static volatile MethodDescriptor<Service.ClientRequest,
      Service.ClientResponse> getGetClientsMethod;

  /**
   * Same double-checked build as getGetDevicesMethod, here for ClientRequest to ClientResponse
   * under the name GetClients.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetClients",
      requestType = Service.ClientRequest.class,
      responseType = Service.ClientResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<Service.ClientRequest,
      Service.ClientResponse> getGetClientsMethod() {
    MethodDescriptor<Service.ClientRequest, Service.ClientResponse> getGetClientsMethod;
    if ((getGetClientsMethod = DeployServiceGrpc.getGetClientsMethod) == null) {
      synchronized (DeployServiceGrpc.class) {
        if ((getGetClientsMethod = DeployServiceGrpc.getGetClientsMethod) == null) {
          // Publishes the finished descriptor to the volatile field and the local copy in a single
          // statement.
          DeployServiceGrpc.getGetClientsMethod = getGetClientsMethod =
              MethodDescriptor.<Service.ClientRequest, Service.ClientResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "deploy.service.proto.DeployService", "GetClients"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  Service.ClientRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Service.ClientResponse.getDefaultInstance()))
              .setSchemaDescriptor(new DeployServiceMethodDescriptorSupplier("GetClients"))
              .build();
        }
      }
    }
    return getGetClientsMethod;
  }

  /**
   * Cached GetDebugPort descriptor, filled lazily by the getter below.
   */
  private static volatile MethodDescriptor<Service.DebugPortRequest,
      Service.DebugPortResponse> getGetDebugPortMethod;

  /**
   * Builds or returns the unary GetDebugPort descriptor using the same lock-and-recheck pattern as
   * the other getters.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetDebugPort",
      requestType = Service.DebugPortRequest.class,
      responseType = Service.DebugPortResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<Service.DebugPortRequest,
      Service.DebugPortResponse> getGetDebugPortMethod() {
    MethodDescriptor<Service.DebugPortRequest, Service.DebugPortResponse> getGetDebugPortMethod;
    if ((getGetDebugPortMethod = DeployServiceGrpc.getGetDebugPortMethod) == null) {
      synchronized (DeployServiceGrpc.class) {
        if ((getGetDebugPortMethod = DeployServiceGrpc.getGetDebugPortMethod) == null) {
          DeployServiceGrpc.getGetDebugPortMethod = getGetDebugPortMethod =
              MethodDescriptor.<Service.DebugPortRequest, Service.DebugPortResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "deploy.service.proto.DeployService", "GetDebugPort"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  Service.DebugPortRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Service.DebugPortResponse.getDefaultInstance()))
              .setSchemaDescriptor(new DeployServiceMethodDescriptorSupplier("GetDebugPort"))
              .build();
        }
      }
    }
    return getGetDebugPortMethod;
  }

  /**
   * Cached InstallApk descriptor, filled lazily by the getter below.
   */
  private static volatile MethodDescriptor<Service.InstallApkRequest,
      Service.InstallApkResponse> getInstallApkMethod;

  /**
   * Builds or returns the unary InstallApk descriptor; its marshallers read and write
   * InstallApkRequest and InstallApkResponse.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "InstallApk",
      requestType = Service.InstallApkRequest.class,
      responseType = Service.InstallApkResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<Service.InstallApkRequest,
      Service.InstallApkResponse> getInstallApkMethod() {
    MethodDescriptor<Service.InstallApkRequest, Service.InstallApkResponse> getInstallApkMethod;
    if ((getInstallApkMethod = DeployServiceGrpc.getInstallApkMethod) == null) {
      synchronized (DeployServiceGrpc.class) {
        if ((getInstallApkMethod = DeployServiceGrpc.getInstallApkMethod) == null) {
          DeployServiceGrpc.getInstallApkMethod = getInstallApkMethod =
              MethodDescriptor.<Service.InstallApkRequest, Service.InstallApkResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "deploy.service.proto.DeployService", "InstallApk"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  Service.InstallApkRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Service.InstallApkResponse.getDefaultInstance()))
              .setSchemaDescriptor(new DeployServiceMethodDescriptorSupplier("InstallApk"))
              .build();
        }
      }
    }
    return getInstallApkMethod;
  }

  /**
   * Cached RunNetworkTest descriptor, filled lazily by the getter below.
   */
  private static volatile MethodDescriptor<Service.NetworkTestRequest,
      Service.NetworkTestResponse> getRunNetworkTestMethod;

  /**
   * Builds or returns the unary RunNetworkTest descriptor using the same double-checked pattern.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RunNetworkTest",
      requestType = Service.NetworkTestRequest.class,
      responseType = Service.NetworkTestResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<Service.NetworkTestRequest,
      Service.NetworkTestResponse> getRunNetworkTestMethod() {
    MethodDescriptor<Service.NetworkTestRequest, Service.NetworkTestResponse> getRunNetworkTestMethod;
    if ((getRunNetworkTestMethod = DeployServiceGrpc.getRunNetworkTestMethod) == null) {
      synchronized (DeployServiceGrpc.class) {
        if ((getRunNetworkTestMethod = DeployServiceGrpc.getRunNetworkTestMethod) == null) {
          DeployServiceGrpc.getRunNetworkTestMethod = getRunNetworkTestMethod =
              MethodDescriptor.<Service.NetworkTestRequest, Service.NetworkTestResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "deploy.service.proto.DeployService", "RunNetworkTest"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  Service.NetworkTestRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Service.NetworkTestResponse.getDefaultInstance()))
              .setSchemaDescriptor(new DeployServiceMethodDescriptorSupplier("RunNetworkTest"))
              .build();
        }
      }
    }
    return getRunNetworkTestMethod;
  }

  /**
   * Cached ResumeProcess descriptor, filled lazily by the getter below.
   */
  private static volatile MethodDescriptor<Service.ResumeProcessRequest,
      Service.ResumeProcessResponse> getResumeProcessMethod;

  /**
   * Builds or returns the unary ResumeProcess descriptor; like every getter here, it takes the
   * class monitor only while the field is still null.
   */
  @RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ResumeProcess",
      requestType = Service.ResumeProcessRequest.class,
      responseType = Service.ResumeProcessResponse.class,
      methodType = MethodDescriptor.MethodType.UNARY)
  public static MethodDescriptor<Service.ResumeProcessRequest,
      Service.ResumeProcessResponse> getResumeProcessMethod() {
    MethodDescriptor<Service.ResumeProcessRequest, Service.ResumeProcessResponse> getResumeProcessMethod;
    if ((getResumeProcessMethod = DeployServiceGrpc.getResumeProcessMethod) == null) {
      synchronized (DeployServiceGrpc.class) {
        if ((getResumeProcessMethod = DeployServiceGrpc.getResumeProcessMethod) == null) {
          DeployServiceGrpc.getResumeProcessMethod = getResumeProcessMethod =
              MethodDescriptor.<Service.ResumeProcessRequest, Service.ResumeProcessResponse>newBuilder()
              .setType(MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(MethodDescriptor.generateFullMethodName(
                  "deploy.service.proto.DeployService", "ResumeProcess"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoUtils.marshaller(
                  Service.ResumeProcessRequest.getDefaultInstance()))
              .setResponseMarshaller(ProtoUtils.marshaller(
                  Service.ResumeProcessResponse.getDefaultInstance()))
              .setSchemaDescriptor(new DeployServiceMethodDescriptorSupplier("ResumeProcess"))
              .build();
        }
      }
    }
    return getResumeProcessMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static DeployServiceStub newStub(Channel channel) {
    // The factory gives AbstractStub a way to construct this concrete stub type, so the base class
    // can create it with the channel and its starting call options.
    AbstractStub.StubFactory<DeployServiceStub> factory =
      new AbstractStub.StubFactory<DeployServiceStub>() {
        @java.lang.Override
        public DeployServiceStub newStub(Channel channel, CallOptions callOptions) {
          return new DeployServiceStub(channel, callOptions);
        }
      };
    return DeployServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static DeployServiceBlockingStub newBlockingStub(
      Channel channel) {
    // Same factory pattern as newStub, producing a stub whose calls block the calling thread until
    // the response arrives.
    AbstractStub.StubFactory<DeployServiceBlockingStub> factory =
      new AbstractStub.StubFactory<DeployServiceBlockingStub>() {
        @java.lang.Override
        public DeployServiceBlockingStub newStub(Channel channel, CallOptions callOptions) {
          return new DeployServiceBlockingStub(channel, callOptions);
        }
      };
    return DeployServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static DeployServiceFutureStub newFutureStub(
      Channel channel) {
    // Same factory pattern again, producing a stub whose calls return a ListenableFuture right
    // away.
    AbstractStub.StubFactory<DeployServiceFutureStub> factory =
      new AbstractStub.StubFactory<DeployServiceFutureStub>() {
        @java.lang.Override
        public DeployServiceFutureStub newStub(Channel channel, CallOptions callOptions) {
          return new DeployServiceFutureStub(channel, callOptions);
        }
      };
    return DeployServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side contract with one default method per call; an implementation overrides only the
   * calls it supports, and any call it leaves alone answers with an unimplemented status instead
   * of failing to bind.
   */
  public interface AsyncService {

    default void getDevices(Service.DeviceRequest request,
        StreamObserver<Service.DeviceResponse> responseObserver) {
      // Reports an unimplemented error for GetDevices through responseObserver, using the
      // descriptor to name the method in the status.
      ServerCalls.asyncUnimplementedUnaryCall(getGetDevicesMethod(), responseObserver);
    }

    default void getClients(Service.ClientRequest request,
        StreamObserver<Service.ClientResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetClientsMethod(), responseObserver);
    }

    default void getDebugPort(Service.DebugPortRequest request,
        StreamObserver<Service.DebugPortResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getGetDebugPortMethod(), responseObserver);
    }

    default void installApk(Service.InstallApkRequest request,
        StreamObserver<Service.InstallApkResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getInstallApkMethod(), responseObserver);
    }

    default void runNetworkTest(Service.NetworkTestRequest request,
        StreamObserver<Service.NetworkTestResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getRunNetworkTestMethod(), responseObserver);
    }

    default void resumeProcess(Service.ResumeProcessRequest request,
        StreamObserver<Service.ResumeProcessResponse> responseObserver) {
      ServerCalls.asyncUnimplementedUnaryCall(getResumeProcessMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service DeployService.
   */
  public static abstract class DeployServiceImplBase
      implements BindableService, AsyncService {

    /**
     * Final, so a subclass cannot change how its methods are registered; it hands itself to the
     * static bindService, which wires all six calls to this instance.
     */
    @java.lang.Override public final ServerServiceDefinition bindService() {
      return DeployServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service DeployService.
   */
  public static final class DeployServiceStub
      extends AbstractAsyncStub<DeployServiceStub> {
    /**
     * Private; instances come only from newStub's factory or from build when a derived stub is
     * needed.
     */
    private DeployServiceStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the stub base class when a derived stub with changed CallOptions is requested; the
     * channel is kept and only the options differ.
     */
    @java.lang.Override
    protected DeployServiceStub build(
        Channel channel, CallOptions callOptions) {
      return new DeployServiceStub(channel, callOptions);
    }

    public void getDevices(Service.DeviceRequest request,
        StreamObserver<Service.DeviceResponse> responseObserver) {
      // Starts the call and returns at once; the single response, completion and any error are all
      // delivered to responseObserver.
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetDevicesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same non-blocking pattern for GetClients, using the options carried by this stub.
     */
    public void getClients(Service.ClientRequest request,
        StreamObserver<Service.ClientResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetClientsMethod(), getCallOptions()), request, responseObserver);
    }

    public void getDebugPort(Service.DebugPortRequest request,
        StreamObserver<Service.DebugPortResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetDebugPortMethod(), getCallOptions()), request, responseObserver);
    }

    public void installApk(Service.InstallApkRequest request,
        StreamObserver<Service.InstallApkResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getInstallApkMethod(), getCallOptions()), request, responseObserver);
    }

    public void runNetworkTest(Service.NetworkTestRequest request,
        StreamObserver<Service.NetworkTestResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRunNetworkTestMethod(), getCallOptions()), request, responseObserver);
    }

    public void resumeProcess(Service.ResumeProcessRequest request,
        StreamObserver<Service.ResumeProcessResponse> responseObserver) {
      ClientCalls.asyncUnaryCall(
          getChannel().newCall(getResumeProcessMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service DeployService.
   */
  public static final class DeployServiceBlockingStub
      extends AbstractBlockingStub<DeployServiceBlockingStub> {
    private DeployServiceBlockingStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected DeployServiceBlockingStub build(
        Channel channel, CallOptions callOptions) {
      return new DeployServiceBlockingStub(channel, callOptions);
    }

    public Service.DeviceResponse getDevices(Service.DeviceRequest request) {
      // Waits on the calling thread for the one response and returns it; a failed call surfaces as
      // an exception rather than a return value.
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetDevicesMethod(), getCallOptions(), request);
    }

    /**
     * Blocking GetClients call; deadlines or other limits come from this stub's CallOptions.
     */
    public Service.ClientResponse getClients(Service.ClientRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetClientsMethod(), getCallOptions(), request);
    }

    public Service.DebugPortResponse getDebugPort(Service.DebugPortRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getGetDebugPortMethod(), getCallOptions(), request);
    }

    /**
     * Blocking InstallApk call; the caller's thread stays blocked until the server answers or the
     * call fails.
     */
    public Service.InstallApkResponse installApk(Service.InstallApkRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getInstallApkMethod(), getCallOptions(), request);
    }

    public Service.NetworkTestResponse runNetworkTest(Service.NetworkTestRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getRunNetworkTestMethod(), getCallOptions(), request);
    }

    public Service.ResumeProcessResponse resumeProcess(Service.ResumeProcessRequest request) {
      return ClientCalls.blockingUnaryCall(
          getChannel(), getResumeProcessMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service DeployService.
   */
  public static final class DeployServiceFutureStub
      extends AbstractFutureStub<DeployServiceFutureStub> {
    private DeployServiceFutureStub(
        Channel channel, CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    protected DeployServiceFutureStub build(
        Channel channel, CallOptions callOptions) {
      return new DeployServiceFutureStub(channel, callOptions);
    }

    public ListenableFuture<Service.DeviceResponse> getDevices(
        Service.DeviceRequest request) {
      // Starts the call and returns a future that completes with the response or fails with the
      // call's error status.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetDevicesMethod(), getCallOptions()), request);
    }

    public ListenableFuture<Service.ClientResponse> getClients(
        Service.ClientRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetClientsMethod(), getCallOptions()), request);
    }

    public ListenableFuture<Service.DebugPortResponse> getDebugPort(
        Service.DebugPortRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetDebugPortMethod(), getCallOptions()), request);
    }

    public ListenableFuture<Service.InstallApkResponse> installApk(
        Service.InstallApkRequest request) {
      // Future-style InstallApk call; the request is sent before the method returns.
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getInstallApkMethod(), getCallOptions()), request);
    }

    public ListenableFuture<Service.NetworkTestResponse> runNetworkTest(
        Service.NetworkTestRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getRunNetworkTestMethod(), getCallOptions()), request);
    }

    public ListenableFuture<Service.ResumeProcessResponse> resumeProcess(
        Service.ResumeProcessRequest request) {
      return ClientCalls.futureUnaryCall(
          getChannel().newCall(getResumeProcessMethod(), getCallOptions()), request);
    }
  }

  /**
   * Method ids used only by MethodHandlers' switch; each must be unique and have its own case
   * there, and bindService passes each one next to the descriptor of the same call.
   */
  private static final int METHODID_GET_DEVICES = 0;
  private static final int METHODID_GET_CLIENTS = 1;
  private static final int METHODID_GET_DEBUG_PORT = 2;
  private static final int METHODID_INSTALL_APK = 3;
  private static final int METHODID_RUN_NETWORK_TEST = 4;
  private static final int METHODID_RESUME_PROCESS = 5;

  /**
   * One handler class implements all four server call shapes so a single type can serve any
   * method, but bindService wraps it with asyncUnaryCall only, so only the unary invoke is
   * reached.
   */
  private static final class MethodHandlers<Req, Resp> implements
      ServerCalls.UnaryMethod<Req, Resp>,
      ServerCalls.ServerStreamingMethod<Req, Resp>,
      ServerCalls.ClientStreamingMethod<Req, Resp>,
      ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The user's service implementation; every handler built by one bindService call shares it.
     */
    private final AsyncService serviceImpl;
    private final int methodId;

    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Dispatches an incoming unary request to the AsyncService method chosen by methodId. The
     * unchecked casts hold because bindService pairs each id with the descriptor whose marshallers
     * produce exactly that request type and accept that response type.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_GET_DEVICES:
          serviceImpl.getDevices((Service.DeviceRequest) request,
              (StreamObserver<Service.DeviceResponse>) responseObserver);
          break;
        case METHODID_GET_CLIENTS:
          serviceImpl.getClients((Service.ClientRequest) request,
              (StreamObserver<Service.ClientResponse>) responseObserver);
          break;
        case METHODID_GET_DEBUG_PORT:
          serviceImpl.getDebugPort((Service.DebugPortRequest) request,
              (StreamObserver<Service.DebugPortResponse>) responseObserver);
          break;
        case METHODID_INSTALL_APK:
          serviceImpl.installApk((Service.InstallApkRequest) request,
              (StreamObserver<Service.InstallApkResponse>) responseObserver);
          break;
        case METHODID_RUN_NETWORK_TEST:
          serviceImpl.runNetworkTest((Service.NetworkTestRequest) request,
              (StreamObserver<Service.NetworkTestResponse>) responseObserver);
          break;
        case METHODID_RESUME_PROCESS:
          serviceImpl.resumeProcess((Service.ResumeProcessRequest) request,
              (StreamObserver<Service.ResumeProcessResponse>) responseObserver);
          break;
        // Reached only for an id without a case, which means a new id was added here without a
        // matching dispatch.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Entry point for client-streaming and bidirectional calls; this service defines none, so
     * every id falls to the default and throws.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public StreamObserver<Req> invoke(
        StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Builds the server definition under the shared service descriptor, adding one unary handler per
   * call, each tied to the same service instance. For example, a GetClients request is routed by
   * its full name to the handler with id 1, whose invoke calls service.getClients.
   */
  public static final ServerServiceDefinition bindService(AsyncService service) {
    return ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getGetDevicesMethod(),
          ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              Service.DeviceRequest,
              Service.DeviceResponse>(
                service, METHODID_GET_DEVICES)))
        .addMethod(
          getGetClientsMethod(),
          ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              Service.ClientRequest,
              Service.ClientResponse>(
                service, METHODID_GET_CLIENTS)))
        .addMethod(
          getGetDebugPortMethod(),
          ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              Service.DebugPortRequest,
              Service.DebugPortResponse>(
                service, METHODID_GET_DEBUG_PORT)))
        .addMethod(
          getInstallApkMethod(),
          ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              Service.InstallApkRequest,
              Service.InstallApkResponse>(
                service, METHODID_INSTALL_APK)))
        .addMethod(
          getRunNetworkTestMethod(),
          ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              Service.NetworkTestRequest,
              Service.NetworkTestResponse>(
                service, METHODID_RUN_NETWORK_TEST)))
        .addMethod(
          getResumeProcessMethod(),
          ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              Service.ResumeProcessRequest,
              Service.ResumeProcessResponse>(
                service, METHODID_RESUME_PROCESS)))
        .build();
  }

  /**
   * Shared schema lookup for both supplier kinds: the file descriptor comes from Service, and the
   * service is found in it by its short name DeployService.
   */
  private static abstract class DeployServiceBaseDescriptorSupplier
      implements ProtoFileDescriptorSupplier, ProtoServiceDescriptorSupplier {
    DeployServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public Descriptors.FileDescriptor getFileDescriptor() {
      return Service.getDescriptor();
    }

    @java.lang.Override
    public Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Looked up again on each call with no caching; the short name here must match the service
      // declared in Service's descriptor.
      return getFileDescriptor().findServiceByName("DeployService");
    }
  }

  /**
   * File-level supplier attached to the ServiceDescriptor in getServiceDescriptor; it adds nothing
   * to the base lookup.
   */
  private static final class DeployServiceFileDescriptorSupplier
      extends DeployServiceBaseDescriptorSupplier {
    DeployServiceFileDescriptorSupplier() {}
  }

  /**
   * Per-method supplier keyed by the short method name, such as GetDevices, so reflection can
   * reach that method's proto descriptor.
   */
  private static final class DeployServiceMethodDescriptorSupplier
      extends DeployServiceBaseDescriptorSupplier
      implements ProtoMethodDescriptorSupplier {
    private final String methodName;

    DeployServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public Descriptors.MethodDescriptor getMethodDescriptor() {
      // Resolves through the service descriptor on each call, using the name passed to the
      // constructor.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor; null until getServiceDescriptor first completes, then fixed for the
   * life of the class.
   */
  private static volatile ServiceDescriptor serviceDescriptor;

  /**
   * Builds the service descriptor once with double-checked locking. It calls all six method
   * getters while holding the class monitor, and those getters lock the same monitor; this works
   * because Java monitors are reentrant for the thread that holds them.
   */
  public static ServiceDescriptor getServiceDescriptor() {
    ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      synchronized (DeployServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Registers the file supplier and all six method descriptors, then publishes the result
          // only after build() finishes.
          serviceDescriptor = result = ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new DeployServiceFileDescriptorSupplier())
              .addMethod(getGetDevicesMethod())
              .addMethod(getGetClientsMethod())
              .addMethod(getGetDebugPortMethod())
              .addMethod(getInstallApkMethod())
              .addMethod(getRunNetworkTestMethod())
              .addMethod(getResumeProcessMethod())
              .build();
        }
      }
    }
    // Returns the local copy so the volatile field is not read a second time.
    return result;
  }
}
