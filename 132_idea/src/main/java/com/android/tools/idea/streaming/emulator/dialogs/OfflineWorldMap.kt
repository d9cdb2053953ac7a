package com.android.tools.idea.streaming.emulator.dialogs

import com.google.gson.Gson

/**
 * The world map drawn by [MapPanel] and searched by [OfflineLocationResolver], read once from the resource
 * `/emulator/world_map.json`: land, lake and lake-island polygons in normalized Web-Mercator coordinates (0..1 flat x,y
 * pairs) and cities.
 */
object OfflineWorldMap {
  class MapPolygon(val normCoords: DoubleArray) {
    val minNormX: Double = xs().minOrNull() ?: 0.0
    val maxNormX: Double = xs().maxOrNull() ?: 0.0
    val minNormY: Double = ys().minOrNull() ?: 0.0
    val maxNormY: Double = ys().maxOrNull() ?: 0.0

    private fun xs() = normCoords.filterIndexed { i, _ -> i % 2 == 0 }
    private fun ys() = normCoords.filterIndexed { i, _ -> i % 2 == 1 }
  }

  data class WorldCity(
    val name: String,
    val region: String,
    val latitude: Double,
    val longitude: Double,
    val minZoom: Double,
    val isCapital: Boolean,
  )

  class MapData(
    val landPolygons: List<MapPolygon>,
    val lakePolygons: List<MapPolygon>,
    val lakeIslandPolygons: List<MapPolygon>,
    val cities: List<WorldCity>,
  )

  private class MapFile(
    val land: List<DoubleArray>? = null,
    val lakes: List<DoubleArray>? = null,
    val lakeIslands: List<DoubleArray>? = null,
    val cities: List<WorldCity>? = null,
  )

  @Volatile private var data: MapData? = null

  /** The map data, read on first use. */
  @get:JvmName("loadedMapData")
  val loadedMapData: MapData
    get() = getLoadedMapData()

  /** The map data if it has been read, else null. */
  @get:JvmName("loadedMapDataOrNull")
  val loadedMapDataOrNull: MapData?
    get() = data

  fun getLoadedMapDataOrNull(): MapData? = data

  @Synchronized
  fun getLoadedMapData(): MapData = data ?: read().also { data = it }

  private fun read(): MapData {
    val text = OfflineWorldMap::class.java.getResourceAsStream("/emulator/world_map.json")?.use { it.reader().readText() }
    val file = text?.let { Gson().fromJson(it, MapFile::class.java) } ?: MapFile()
    fun polygons(list: List<DoubleArray>?) = list.orEmpty().map(::MapPolygon)
    return MapData(polygons(file.land), polygons(file.lakes), polygons(file.lakeIslands), file.cities.orEmpty())
  }
}
