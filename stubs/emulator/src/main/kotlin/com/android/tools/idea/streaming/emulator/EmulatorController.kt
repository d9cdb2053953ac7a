// Stand-in for the IDE's com.android.tools.idea.streaming.emulator.EmulatorController: the IDE's gRPC client of a running
// emulator's EmulatorController service (here emulator.standin.EmulatorControllerService), with the calls the
// extended-controls dialogs make.
package com.android.tools.idea.streaming.emulator

import com.android.emulator.control.EmulatorControllerGrpc
import com.android.emulator.control.GpsState
import com.android.emulator.control.ParameterValue
import com.android.emulator.control.PhysicalModelValue
import com.android.emulator.control.SensorValue
import com.android.tools.idea.io.grpc.ManagedChannel
import com.android.tools.idea.io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder
import com.android.tools.idea.io.grpc.stub.StreamObserver
import com.android.tools.idea.protobuf.Empty
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Key
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext

class EmulatorController(val emulatorId: EmulatorId, val emulatorConfig: EmulatorConfiguration) : Disposable {
  private val channel: ManagedChannel =
    NettyChannelBuilder.forAddress(emulatorId.grpcHost, emulatorId.grpcPort).usePlaintext().build()
  private val blockingStub = EmulatorControllerGrpc.newBlockingStub(channel)
  private val asyncStub = EmulatorControllerGrpc.newStub(channel)
  private val sceneStub = com.android.emulation.control.incubating.VirtualSceneCameraGrpc.newBlockingStub(channel)
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  suspend fun getPhysicalModel(type: PhysicalModelValue.PhysicalType): ParameterValue = withContext(Dispatchers.IO) {
    blockingStub.getPhysicalModel(PhysicalModelValue.newBuilder().setTarget(type).build()).value
  }

  suspend fun setPhysicalModel(value: PhysicalModelValue) {
    withContext(Dispatchers.IO) { blockingStub.setPhysicalModel(value) }
  }

  suspend fun getSensor(type: SensorValue.SensorType): ParameterValue = withContext(Dispatchers.IO) {
    blockingStub.getSensor(SensorValue.newBuilder().setTarget(type).build()).value
  }

  suspend fun setSensor(value: SensorValue) {
    withContext(Dispatchers.IO) { blockingStub.setSensor(value) }
  }

  suspend fun sendCarEvent(event: com.android.emulation.control.incubating.CarEvent) {
    withContext(Dispatchers.IO) { blockingStub.sendCarEvent(event) }
  }

  /** The vehicle HAL's events; [onConnected] runs once the stream is open. */
  fun receiveCarEvents(onConnected: () -> Unit): Flow<com.android.emulation.control.incubating.CarEvent> = callbackFlow {
    asyncStub.receiveCarEvents(Empty.getDefaultInstance(), object : StreamObserver<com.android.emulation.control.incubating.CarEvent> {
      override fun onNext(value: com.android.emulation.control.incubating.CarEvent) {
        trySend(value)
      }

      override fun onError(t: Throwable) {
        close(t)
      }

      override fun onCompleted() {
        close()
      }
    })
    onConnected()
    awaitClose()
  }

  suspend fun setGps(state: GpsState) {
    withContext(Dispatchers.IO) { blockingStub.setGps(state) }
  }

  suspend fun getGps(): GpsState = withContext(Dispatchers.IO) { blockingStub.getGps(Empty.getDefaultInstance()) }

  /** The emulator's GPS state, then each change of it. */
  fun streamGps(): Flow<GpsState> = callbackFlow {
    asyncStub.streamGps(Empty.getDefaultInstance(), object : StreamObserver<GpsState> {
      override fun onNext(value: GpsState) {
        trySend(value)
      }

      override fun onError(t: Throwable) {
        close(t)
      }

      override fun onCompleted() {
        close()
      }
    })
    awaitClose()
  }

  suspend fun listPosters(): com.android.emulation.control.incubating.PosterList =
    withContext(Dispatchers.IO) { sceneStub.listPosters(Empty.getDefaultInstance()) }

  suspend fun setPoster(poster: com.android.emulation.control.incubating.Poster) {
    withContext(Dispatchers.IO) { sceneStub.setPoster(poster) }
  }

  suspend fun getAnimationState(): com.android.emulation.control.incubating.AnimationState =
    withContext(Dispatchers.IO) { sceneStub.getAnimationState(Empty.getDefaultInstance()) }

  suspend fun setAnimationState(state: com.android.emulation.control.incubating.AnimationState) {
    withContext(Dispatchers.IO) { sceneStub.setAnimationState(state) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = userData.putIfAbsent(key, value) as T? ?: value

  enum class ConnectionState { NOT_INITIALIZED, CONNECTING, CONNECTED, DISCONNECTED }

  /** Whether the channel to the emulator is up. */
  val connectionState: ConnectionState
    get() = when (channel.getState(false)) {
      com.android.tools.idea.io.grpc.ConnectivityState.READY -> ConnectionState.CONNECTED
      com.android.tools.idea.io.grpc.ConnectivityState.CONNECTING -> ConnectionState.CONNECTING
      com.android.tools.idea.io.grpc.ConnectivityState.IDLE -> ConnectionState.NOT_INITIALIZED
      else -> ConnectionState.DISCONNECTED
    }

  suspend fun getStatus(): com.android.emulator.control.EmulatorStatus =
    withContext(Dispatchers.IO) { blockingStub.getStatus(Empty.getDefaultInstance()) }

  /** A call the emulator could not take now, to be tried again. */
  class RetryException(message: String?) : Exception(message)

  override fun dispose() {
    channel.shutdownNow()
  }
}
