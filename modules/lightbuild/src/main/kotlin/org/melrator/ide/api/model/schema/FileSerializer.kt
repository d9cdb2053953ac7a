/*
 * Lets kotlinx.serialization store a java.io.File as one string: serialize writes the path exactly
 * as the File holds it and deserialize builds a File from that string, so relative paths stay
 * relative.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Files are written as their paths. */
object FileSerializer : KSerializer<File> {
  override val descriptor = PrimitiveSerialDescriptor("java.io.File", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: File) = encoder.encodeString(value.path)

  override fun deserialize(decoder: Decoder): File = File(decoder.decodeString())
}
