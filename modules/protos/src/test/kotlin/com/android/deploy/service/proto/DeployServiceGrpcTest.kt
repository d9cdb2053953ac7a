/*
 * Checks the generated DeployService gRPC code. Calls through blocking and future stubs over an
 * in-process channel must reach the overriding handlers, a method left unoverridden must answer
 * UNIMPLEMENTED, and method descriptors must carry their protobuf schema.
 */
package com.android.deploy.service.proto

import com.android.tools.idea.io.grpc.Status
import com.android.tools.idea.io.grpc.StatusRuntimeException
import com.android.tools.idea.io.grpc.inprocess.InProcessChannelBuilder
import com.android.tools.idea.io.grpc.inprocess.InProcessServerBuilder
import com.android.tools.idea.io.grpc.protobuf.ProtoMethodDescriptorSupplier
import com.android.tools.idea.io.grpc.stub.StreamObserver
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DeployServiceGrpcTest {
  @Test
  fun callsReachTheirOwnHandler() {
    // Each handler appends its method name, so the list's order shows which handler ran for each
    // call.
    val served = mutableListOf<String>()
    val service = object : DeployServiceGrpc.DeployServiceImplBase() {
      override fun getDevices(request: Service.DeviceRequest, response: StreamObserver<Service.DeviceResponse>) {
        served += "GetDevices"
        response.onNext(Service.DeviceResponse.getDefaultInstance())
        response.onCompleted()
      }

      override fun resumeProcess(request: Service.ResumeProcessRequest, response: StreamObserver<Service.ResumeProcessResponse>) {
        served += "ResumeProcess"
        response.onNext(Service.ResumeProcessResponse.getDefaultInstance())
        response.onCompleted()
      }
    }
    val name = InProcessServerBuilder.generateName()
    // With directExecutor on both server and channel, each handler runs on the calling thread,
    // with no thread pool in between.
    val server = InProcessServerBuilder.forName(name).directExecutor().addService(service).build().start()
    val channel = InProcessChannelBuilder.forName(name).directExecutor().build()
    try {
      val stub = DeployServiceGrpc.newBlockingStub(channel)
      stub.getDevices(Service.DeviceRequest.getDefaultInstance())
      // get() waits for the future's response, so both calls have finished before the list is
      // checked.
      DeployServiceGrpc.newFutureStub(channel).resumeProcess(Service.ResumeProcessRequest.getDefaultInstance()).get()
      assertEquals(listOf("GetDevices", "ResumeProcess"), served)
      // installApk is not overridden, so the base class's default handler fails the call, and the
      // stub raises it as a StatusRuntimeException.
      val error = assertFailsWith<StatusRuntimeException> { stub.installApk(Service.InstallApkRequest.getDefaultInstance()) }
      assertEquals(Status.Code.UNIMPLEMENTED, error.status.code)
    } finally {
      // Shutting down in finally releases the channel and server even when an assertion fails.
      channel.shutdownNow()
      server.shutdownNow()
    }

    // The schema descriptor ties the method to its protobuf definition, whose input type is
    // NetworkTestRequest.
    val schema = DeployServiceGrpc.getRunNetworkTestMethod().schemaDescriptor as ProtoMethodDescriptorSupplier
    assertEquals("NetworkTestRequest", schema.methodDescriptor.inputType.name)
  }
}
