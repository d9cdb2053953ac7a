package com.android.tools.asfp.soong

import java.nio.file.Path
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Stores a [Path] as its string form, for the serialized project model and sync state. */
object PathSerializer : KSerializer<Path> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.nio.file.Path", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: Path) = encoder.encodeString(value.toString())

  override fun deserialize(decoder: Decoder): Path = Path.of(decoder.decodeString())
}
