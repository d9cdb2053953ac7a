// Stand-in for the IntelliJ Platform's com.intellij.psi.search.GlobalSearchScope: the files a search covers. This host
// has no libraries or SDKs in its model, so a project's scopes are the files under its folder (as the project's
// ProjectScopeBuilder service builds them).
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.module.UnloadedModuleDescription;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class GlobalSearchScope extends SearchScope {
  private final Path root;
  protected final Project myProject;

  /** The files under [root] (none when it is null). */
  public GlobalSearchScope(Path root) {
    this.root = root;
    this.myProject = null;
  }

  /** A scope of [project] whose subclass says which files it holds. */
  public GlobalSearchScope(Project project) {
    this.root = null;
    this.myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public boolean contains(VirtualFile file) {
    return root != null && file.toNioPath().toAbsolutePath().normalize().startsWith(root);
  }

  /** Whether the scope covers library files (this host's model has none, so only the everything scope does). */
  public boolean isSearchInLibraries() {
    return false;
  }

  public boolean isSearchInModuleContent(Module aModule) {
    return true;
  }

  /** The unloaded modules whose files the scope covers (this host unloads none). */
  public Collection<UnloadedModuleDescription> getUnloadedModulesBelongingToScope() {
    return List.of();
  }

  public String getDisplayName() {
    return "Scope";
  }

  protected int calcHashCode() {
    return System.identityHashCode(this);
  }

  @Override
  public int hashCode() {
    return calcHashCode();
  }

  /** The files this scope or [other] covers. */
  public GlobalSearchScope union(GlobalSearchScope other) {
    return union(List.of(this, other));
  }

  /** The files both this scope and [scope] cover. */
  public GlobalSearchScope intersectWith(GlobalSearchScope scope) {
    GlobalSearchScope outer = this;
    return new GlobalSearchScope((Path) null) {
      @Override
      public boolean contains(VirtualFile file) {
        return outer.contains(file) && scope.contains(file);
      }
    };
  }

  /** No file. */
  public static final GlobalSearchScope EMPTY_SCOPE = new GlobalSearchScope((Path) null);

  /** The files under [module]'s content roots in the workspace model. */
  public static GlobalSearchScope moduleScope(Module module) {
    return new GlobalSearchScope((Path) null) {
      @Override
      public boolean contains(VirtualFile file) {
        Module found = ModuleUtilCore.findModuleForFile(file, module.getProject());
        return found != null && Objects.equals(found.getName(), module.getName());
      }
    };
  }

  /** Every file that [scope] does not cover. */
  public static GlobalSearchScope notScope(GlobalSearchScope scope) {
    return new GlobalSearchScope((Path) null) {
      @Override
      public boolean contains(VirtualFile file) {
        return !scope.contains(file);
      }
    };
  }

  /** The files any of [scopes] covers. */
  public static GlobalSearchScope union(Collection<? extends SearchScope> scopes) {
    return new GlobalSearchScope((Path) null) {
      @Override
      public boolean contains(VirtualFile file) {
        return scopes.stream().anyMatch(scope -> scope instanceof GlobalSearchScope && ((GlobalSearchScope) scope).contains(file));
      }
    };
  }

  /** Exactly [files]. */
  public static GlobalSearchScope filesScope(Project project, Collection<? extends VirtualFile> files) {
    Set<VirtualFile> set = new HashSet<>();
    for (VirtualFile file : files) if (file != null) set.add(file);
    return new GlobalSearchScope((Path) null) {
      @Override
      public boolean contains(VirtualFile file) {
        return set.contains(file);
      }
    };
  }

  public static GlobalSearchScope allScope(Project project) {
    return projectScope(project);
  }

  /** Every file, the project's and any other. */
  public static GlobalSearchScope everythingScope(Project project) {
    return new GlobalSearchScope((Path) null) {
      @Override
      public boolean contains(VirtualFile file) {
        return true;
      }

      @Override
      public boolean isSearchInLibraries() {
        return true;
      }
    };
  }

  /** The project's files, as its ProjectScopeBuilder service builds them. */
  public static GlobalSearchScope projectScope(Project project) {
    return ProjectScopeBuilder.getInstance(project).buildProjectScope();
  }
}
