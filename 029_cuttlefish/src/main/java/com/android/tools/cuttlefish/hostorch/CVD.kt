package com.android.tools.cuttlefish.hostorch

import com.google.gson.annotations.SerializedName

/**
 * Represents a Cuttlefish Virtual Device (CVD).
 *
 * @property group The group the CVD belongs to.
 * @property name The name of the CVD.
 * @property buildSource The build source used to create the CVD.
 * @property status The current status of the CVD.
 * @property displays The list of displays available on the CVD.
 * @property webrtcDeviceId The WebRTC device ID of the CVD.
 * @property adbPort The ADB port of the CVD.
 */
data class CVD(
    val group: String,
    val name: String,
    @SerializedName("build_source")
    val buildSource: BuildSource,
    val status: String,
    val displays: List<String>,
    @SerializedName("webrtc_device_id")
    val webrtcDeviceId: String,
    @SerializedName("adb_port")
    val adbPort: String
)
