package org.melrator.ide.impl

/** The project model that [org.melrator.ide.api.IdeApi] opens is [ProjectModelV2Impl]. */
typealias ProjectModelImpl = ProjectModelV2Impl
