// Stand-in for the IntelliJ Platform's ExternalSystemModulePropertyManager: what an external build system (Gradle)
// records about a module at import: its project id (":app", ":app:main"), the linked and root project folders and its
// kind ("sourceSet" for a source set module, none for a project's holder module).
package com.intellij.openapi.externalSystem;

import com.intellij.openapi.module.Module;
import java.util.Map;
import java.util.WeakHashMap;

public final class ExternalSystemModulePropertyManager {
  private static final Map<Module, ExternalSystemModulePropertyManager> MANAGERS = new WeakHashMap<>();

  private String externalSystemId;
  private String linkedProjectId;
  private String linkedProjectPath;
  private String rootProjectPath;
  private String externalModuleType;

  public static synchronized ExternalSystemModulePropertyManager getInstance(Module module) {
    return MANAGERS.computeIfAbsent(module, m -> new ExternalSystemModulePropertyManager());
  }

  public String getExternalSystemId() { return externalSystemId; }
  public String getLinkedProjectId() { return linkedProjectId; }
  public String getLinkedProjectPath() { return linkedProjectPath; }
  public String getRootProjectPath() { return rootProjectPath; }
  public String getExternalModuleType() { return externalModuleType; }

  public void setExternalSystemId(String value) { externalSystemId = value; }
  public void setLinkedProjectId(String value) { linkedProjectId = value; }
  public void setLinkedProjectPath(String value) { linkedProjectPath = value; }
  public void setRootProjectPath(String value) { rootProjectPath = value; }
  public void setExternalModuleType(String value) { externalModuleType = value; }
}
