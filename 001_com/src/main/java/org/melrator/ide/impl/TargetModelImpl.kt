/*
 * Carries one target's settings as a plain value holder for TargetModel, with every property set
 * through the constructor; the last three defaults match the interface's own defaults.
 */
package org.melrator.ide.impl

import java.nio.file.Path
import org.melrator.ide.api.IntermediateModel
import org.melrator.ide.api.OutputModel
import org.melrator.ide.api.TargetModel
import org.melrator.ide.api.model.schema.OutputType

/**
 * relativeOutputFile comes before simpleTargetName here, unlike the interface order, so positional
 * callers must follow this constructor's order.
 */
class TargetModelImpl(
    override val targetName: String,
    override val relativeOutputFile: Path?,
    override val simpleTargetName: String,
    override val applicableSourceSets: List<String>,
    override val outputs: List<OutputModel>,
    override val intermediates: List<IntermediateModel>,
    override val outputType: OutputType = OutputType.UNKNOWN,
    override val packagingProfile: String? = null,
    override val isDefault: Boolean = false,
    override val extendsTarget: String? = null,
    override val directModuleDependencies: List<String> = emptyList(),
) : TargetModel
