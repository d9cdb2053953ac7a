// Stand-in for the IDE's com.android.tools.res.ids.ResourceIdManager: the numeric ids of a module's resources, those
// compiled into its R classes and those handed out for resources the build has not compiled yet.
package com.android.tools.res.ids;

import com.android.ide.common.rendering.api.ResourceReference;
import java.util.function.Consumer;
import kotlin.jvm.functions.Function1;

public interface ResourceIdManager {
  /** Whether the ids come from a compiled R class with final fields. */
  boolean getFinalIdsUsed();

  /** Grows each time the ids are reset. */
  long getGeneration();

  int getOrGenerateId(ResourceReference resource);

  Integer getCompiledId(ResourceReference resource);

  ResourceReference findById(int id);

  /** Forgets the compiled ids and reads them again from the R classes [rClassProvider] hands the parser. */
  void resetCompiledIds(Consumer<RClassParser> rClassProvider);

  void resetDynamicIds();

  /** Reads the ids of an R class. */
  interface RClassParser {
    void parseUsingReflection(Class<?> rClass);

    /** [rClassProvider] gives the bytes of the R class's inner classes by their internal names. */
    void parseBytecode(byte[] rClass, Function1<String, byte[]> rClassProvider);
  }
}
