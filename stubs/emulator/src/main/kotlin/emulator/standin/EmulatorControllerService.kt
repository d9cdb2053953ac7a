// Stand-in for a running emulator's EmulatorController gRPC service: keeps the GPS state, the physical model values and
// the sensor values it is sent, answers them back, and streams each GPS change to its watchers.
package emulator.standin

import com.android.emulator.control.EmulatorControllerGrpc
import com.android.emulator.control.GpsState
import com.android.emulator.control.ParameterValue
import com.android.emulator.control.PhysicalModelValue
import com.android.emulator.control.SensorValue
import com.android.tools.idea.io.grpc.Server
import com.android.tools.idea.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import com.android.tools.idea.io.grpc.stub.StreamObserver
import com.android.tools.idea.protobuf.Empty
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class EmulatorControllerService : EmulatorControllerGrpc.EmulatorControllerImplBase() {
  @Volatile var gps: GpsState = GpsState.getDefaultInstance()
    private set
  val physicalModel = ConcurrentHashMap<PhysicalModelValue.PhysicalType, ParameterValue>()
  val sensors = ConcurrentHashMap<SensorValue.SensorType, ParameterValue>()
  /** Every GPS state set, in order. */
  val gpsHistory = CopyOnWriteArrayList<GpsState>()
  private val gpsWatchers = CopyOnWriteArrayList<StreamObserver<GpsState>>()

  override fun setGps(request: GpsState, response: StreamObserver<Empty>) {
    gps = request
    gpsHistory += request
    gpsWatchers.forEach { runCatching { it.onNext(request) }.onFailure { _ -> gpsWatchers.remove(it) } }
    done(response)
  }

  override fun getGps(request: Empty, response: StreamObserver<GpsState>) = answer(response, gps)

  override fun streamGps(request: Empty, response: StreamObserver<GpsState>) {
    response.onNext(gps)
    gpsWatchers += response
  }

  override fun setPhysicalModel(request: PhysicalModelValue, response: StreamObserver<Empty>) {
    physicalModel[request.target] = request.value
    done(response)
  }

  override fun getPhysicalModel(request: PhysicalModelValue, response: StreamObserver<PhysicalModelValue>) =
    answer(response, request.toBuilder().setValue(physicalModel[request.target] ?: ParameterValue.getDefaultInstance()).build())

  override fun setSensor(request: SensorValue, response: StreamObserver<Empty>) {
    sensors[request.target] = request.value
    done(response)
  }

  /** The car service commands run on the emulator (`cmd car_service ...`, e.g. rotary input), in order. */
  val carServiceCommands = CopyOnWriteArrayList<String>()

  /** Every vehicle HAL message sent, in order. */
  val carMessages = CopyOnWriteArrayList<com.android.emulation.control.incubating.EmulatorMessage>()
  /** The vehicle properties set, by property and area. */
  val carProperties = ConcurrentHashMap<Pair<Int, Int>, com.android.emulation.control.incubating.VehiclePropValue>()
  private val carWatchers = CopyOnWriteArrayList<StreamObserver<com.android.emulation.control.incubating.CarEvent>>()

  /**
   * A vehicle HAL stand-in: SET_PROPERTY_CMD keeps the values and tells the watchers of them; GET_PROPERTY_ALL_CMD and
   * GET_CONFIG_ALL_CMD answer the values and plain configurations of the properties set so far.
   */
  override fun sendCarEvent(request: com.android.emulation.control.incubating.CarEvent, response: StreamObserver<Empty>) {
    val message = com.android.emulation.control.incubating.EmulatorMessage.parseFrom(request.data)
    carMessages += message
    val answer = com.android.emulation.control.incubating.EmulatorMessage.newBuilder()
      .setStatus(com.android.emulation.control.incubating.Status.RESULT_OK)
    when (message.msgType) {
      com.android.emulation.control.incubating.MsgType.SET_PROPERTY_CMD -> {
        message.valueList.forEach { carProperties[it.prop to it.areaId] = it }
        answer.setMsgType(com.android.emulation.control.incubating.MsgType.SET_PROPERTY_ASYNC).addAllValue(message.valueList)
      }
      com.android.emulation.control.incubating.MsgType.GET_PROPERTY_ALL_CMD ->
        answer.setMsgType(com.android.emulation.control.incubating.MsgType.GET_PROPERTY_ALL_RESP).addAllValue(carProperties.values)
      com.android.emulation.control.incubating.MsgType.GET_CONFIG_ALL_CMD ->
        answer.setMsgType(com.android.emulation.control.incubating.MsgType.GET_CONFIG_ALL_RESP).addAllConfig(
          carProperties.values.groupBy { it.prop }.map { (prop, values) ->
            com.android.emulation.control.incubating.VehiclePropConfig.newBuilder().setProp(prop).setValueType(prop and 0xff0000)
              .addAllAreaConfigs(values.map { com.android.emulation.control.incubating.VehicleAreaConfig.newBuilder().setAreaId(it.areaId).build() })
              .build()
          })
      else -> answer.setStatus(com.android.emulation.control.incubating.Status.ERROR_UNIMPLEMENTED_CMD).setMsgType(message.msgType)
    }
    val event = com.android.emulation.control.incubating.CarEvent.newBuilder().setData(answer.build().toByteString()).build()
    carWatchers.forEach { runCatching { it.onNext(event) }.onFailure { _ -> carWatchers.remove(it) } }
    done(response)
  }

  override fun receiveCarEvents(request: Empty, response: StreamObserver<com.android.emulation.control.incubating.CarEvent>) {
    carWatchers += response
  }

  private val startTime = System.currentTimeMillis()

  /** The stand-in is booted from the start. */
  override fun getStatus(request: Empty, response: StreamObserver<com.android.emulator.control.EmulatorStatus>) =
    answer(response, com.android.emulator.control.EmulatorStatus.newBuilder()
      .setVersion("standin").setUptime(System.currentTimeMillis() - startTime).setBooted(true).build())

  override fun getSensor(request: SensorValue, response: StreamObserver<SensorValue>) =
    answer(response, request.toBuilder().setValue(sensors[request.target] ?: ParameterValue.getDefaultInstance()).build())

  private fun done(response: StreamObserver<Empty>) = answer(response, Empty.getDefaultInstance())

  private fun <T> answer(response: StreamObserver<T>, value: T) {
    response.onNext(value)
    response.onCompleted()
  }

  /** The virtual scene camera served beside this. */
  val virtualScene = VirtualSceneService()

  /** Serves this and [virtualScene] on the loopback [port] (0: a free one). */
  fun start(port: Int): Server =
    NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
      .addService(this).addService(virtualScene).build().start()
}
