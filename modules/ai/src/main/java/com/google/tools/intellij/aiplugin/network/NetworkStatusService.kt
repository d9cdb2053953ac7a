package com.google.tools.intellij.aiplugin.network

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the Cloud Code server was last reached: set when an answer arrives. */
@Service
class NetworkStatusService {
  enum class NetworkStatus { UNKNOWN, OK }

  private val _networkStatus = MutableStateFlow(NetworkStatus.UNKNOWN)
  val networkStatus: StateFlow<NetworkStatus> = _networkStatus.asStateFlow()

  fun setNetworkStatusToOk() {
    _networkStatus.value = NetworkStatus.OK
  }
}
