package com.google.aiplugin.mcp.config

import com.intellij.execution.configurations.PathEnvironmentVariableUtil

val McpRegistryPackage.normalizedRuntimeHint: String
    get() = (runtimeHint ?: when (registryType) {
        "npm" -> "npx"
        "pypi" -> "python"
        "docker" -> "docker"
        else -> registryType
    }).lowercase()

fun McpRegistryPackage.matchesFilters(filterNpx: Boolean, filterDocker: Boolean, filterPython: Boolean): Boolean {
    val hint = normalizedRuntimeHint
    return (filterNpx && (hint == "npx" || hint == "npm")) ||
        (filterDocker && hint == "docker") ||
        (filterPython && (hint == "python" || hint == "pip" || hint == "pypi"))
}

/**
 * Maps an [McpRegistryEntry] to a server configuration, preferring a package that matches the filters,
 * then the first remote, then any package.
 *
 * @param filterNpx if true, NPX runtime hints are accepted.
 * @param filterDocker if true, Docker runtime hints are accepted.
 * @param filterPython if true, Python/Pip runtime hints are accepted.
 */
fun McpRegistryEntry.toMcpServerConfig(
    filterNpx: Boolean = true,
    filterDocker: Boolean = true,
    filterPython: Boolean = true
): McpServerConfig? {
    val pkg = packages.firstOrNull { it.matchesFilters(filterNpx, filterDocker, filterPython) }

    if (pkg != null) {
        return createConfigForPackage(pkg)
    }

    val remote = remotes.firstOrNull()
    if (remote != null) {
        return when (remote.type) {
            "sse" -> HttpSSEMcpServerConfig(remote.url)
            "streamable-http" -> StreamableHttpMcpServerConfig(remote.url)
            else -> {
                // Unrecognised remote types map to an unknown config instead of failing
                UnknownMcpServerConfig
            }
        }
    }

    // No package matched the filters and there is no remote: fall back to the first package, if any.
    val fallbackPkg = packages.firstOrNull() ?: return null
    return createConfigForPackage(fallbackPkg)
}

private fun createConfigForPackage(pkg: McpRegistryPackage): LocalMcpServerConfig {
    val hint = pkg.normalizedRuntimeHint
    return when (hint) {
        "npx", "npm" -> LocalMcpServerConfig(command = "npx", args = listOf("-y", pkg.identifier))
        "docker" -> LocalMcpServerConfig(command = "docker", args = listOf("run", "-i", "--rm", pkg.identifier))
        "python", "pip", "pypi" -> {
            val pythonCmd = if (PathEnvironmentVariableUtil.findInPath("python3") != null) "python3" else "python"
            LocalMcpServerConfig(command = pythonCmd, args = listOf("-m", pkg.identifier))
        }
        else -> LocalMcpServerConfig(command = hint, args = listOf(pkg.identifier))
    }
}
