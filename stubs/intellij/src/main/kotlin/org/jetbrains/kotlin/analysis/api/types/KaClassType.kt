// Stand-in for the Kotlin analysis API's org.jetbrains.kotlin.analysis.api.types.KaClassType: a type naming a class.
package org.jetbrains.kotlin.analysis.api.types

import org.jetbrains.kotlin.name.ClassId

interface KaClassType : KaType {
  val classId: ClassId

  val typeArguments: List<KaTypeProjection>
}
