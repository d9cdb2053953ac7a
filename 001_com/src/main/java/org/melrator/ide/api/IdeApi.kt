package org.melrator.ide.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.ProblemReporter
import java.nio.file.Path
import org.melrator.ide.impl.ProjectModelImpl

/**
 * Entry point to the IDE API. Obtain an instance via [create], then use
 * [openProject] to inspect projects.
 */
public class IdeApi private constructor() {

    /**
     * Opens [projectPath] and returns a [ProjectModel] for it.
     *
     * @param projectPath the path to the project root directory on disk.
     * @param reporter optional custom reporter. Defaults to [DefaultProblemReporter].
     * @param apiClassLoader optional custom class loader. Defaults to [IdeApi]'s loader.
     */
    public fun openProject(
        projectPath: Path,
        reporter: ProblemReporter = DefaultProblemReporter(),
        apiClassLoader: ClassLoader = IdeApi::class.java.classLoader,
    ): ProjectModel =
        ProjectModelImpl(
            projectPath,
            reporter,
            apiClassLoader,
        )

    /**
     * The constructor is private, so this is the only way to get an instance. Each call returns a
     * new one, and each openProject call builds a new ProjectModelImpl.
     */
    public companion object {
        /** Creates a new [IdeApi] instance. */
        public fun create(): IdeApi = IdeApi()
    }
}
