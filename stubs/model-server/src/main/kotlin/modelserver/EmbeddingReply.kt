// Stand-in for the Gemini REST API's embeddings (POST .../models/<id>:embedContent and :batchEmbedContents): a text's
// vector counts its words (split at case changes too, in lower case), each word hashed to one of 256 dimensions, and
// is scaled to length 1, so texts that share words lie close.
package modelserver

import com.google.gson.JsonObject

object EmbeddingReply {
  private const val DIMENSIONS = 256

  fun handles(path: String) = Regex("/models/[^/:]+:(batchEmbedContents|embedContent)$").containsMatchIn(path)

  /** The answer to [request]: one embedding for :embedContent, a list of them for :batchEmbedContents. */
  fun of(request: JsonObject, batch: Boolean): Map<String, Any> =
    if (batch) mapOf("embeddings" to (request.getAsJsonArray("requests")?.map { embedding(it.asJsonObject) } ?: emptyList()))
    else mapOf("embedding" to embedding(request))

  private fun embedding(request: JsonObject): Map<String, List<Float>> {
    val text = request.getAsJsonObject("content")?.getAsJsonArray("parts")?.joinToString(" ") { it.asJsonObject.get("text")?.asString ?: "" } ?: ""
    return mapOf("values" to vector(text))
  }

  fun vector(text: String): List<Float> {
    val counts = FloatArray(DIMENSIONS)
    val words = text.split(Regex("[^A-Za-z0-9]+|(?<=[a-z])(?=[A-Z])")).filter { it.length > 1 }
    for (word in words) counts[Math.floorMod(word.lowercase().hashCode(), DIMENSIONS)] += 1f
    val length = Math.sqrt(counts.sumOf { (it * it).toDouble() }).toFloat().takeIf { it > 0 } ?: 1f
    return counts.map { it / length }
  }
}
