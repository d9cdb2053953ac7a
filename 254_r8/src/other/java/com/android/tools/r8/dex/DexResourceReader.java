/*
 * Gathers program classes into pendingItems from the compiler's input resources.
 * readProgramResources visits every resource. Class-file resources are parsed as tasks on
 * resourceHandler, and each class they yield goes through addIfIncluded. Batches from providers
 * are added directly. DEX resources are held until the visit ends and are then parsed by
 * processResources. notifyLibraryProviders separately builds the classpath and library class
 * providers and hands them to the given consumers.
 */
package com.android.tools.r8.dex;

import com.android.tools.r8.ClassFileResourceProvider;
import com.android.tools.r8.ProgramResource;
import com.android.tools.r8.ProgramResourceProvider;
import com.android.tools.r8.WrappedProgramResourceProvider;
import com.android.tools.r8.graph.ClassFileReader;
import com.android.tools.r8.graph.ClassReaderContext;
import com.android.tools.r8.graph.ClassType;
import com.android.tools.r8.graph.DexAnnotation;
import com.android.tools.r8.graph.DexItemFactory;
import com.android.tools.r8.graph.LazyApplication;
import com.android.tools.r8.graph.ParsingContext;
import com.android.tools.r8.graph.ProgramClass;
import com.android.tools.r8.graph.ResourceKind;
import com.android.tools.r8.internal.ApiLevel;
import com.android.tools.r8.internal.ClassBatch;
import com.android.tools.r8.internal.ClassProvider;
import com.android.tools.r8.internal.ClasspathClassCollection;
import com.android.tools.r8.internal.CombinedClassProvider;
import com.android.tools.r8.internal.CompilerOptions;
import com.android.tools.r8.internal.DexVersion;
import com.android.tools.r8.internal.IterableUtils;
import com.android.tools.r8.internal.LibraryClassCollection;
import com.android.tools.r8.internal.ListUtils;
import com.android.tools.r8.internal.Reporter;
import com.android.tools.r8.internal.ResourceBasedClassProvider;
import com.android.tools.r8.internal.ResourceHandler;
import com.android.tools.r8.internal.ThreadTiming;
import com.android.tools.r8.internal.Unreachable;
import com.android.tools.r8.internal.q5;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

public final class DexResourceReader {

  public final DexCompiler compiler;

  /** Classes collected from the program resources. */
  public final ConcurrentLinkedQueue pendingItems;

  public final DexItemFactory dexItemFactory;
  /**
   * Built on this reader's own DexItemFactory. It is shared by the class-file reader and by every
   * classpath or library provider that createResourceProvider makes, and addIfIncluded reads its
   * options.
   */
  public final ClassReaderContext resourceProvider;

  public final ResourceHandler resourceHandler;
  public boolean sawClassFile = false;
  public boolean hasDexResources = false;

  public DexResourceReader(DexCompiler compiler, ResourceHandler host) {
    this.compiler = compiler;
    pendingItems = new ConcurrentLinkedQueue();
    dexItemFactory = new DexItemFactory();
    resourceProvider = new ClassReaderContext(compiler.options, dexItemFactory);
    resourceHandler = host;
  }

  /**
   * CF resources may be parsed on other threads while the visit goes on, so pendingItems is a
   * concurrent queue. DEX resources are only listed here and are parsed in a separate step once
   * the visit returns.
   */
  public void readProgramResources() {
    compiler.timing.begin("Compute all program resources");
    // Defer adding DEX files until we have collected all CF data.
    ArrayList<ProgramResource> resources = new ArrayList<>();
    ClassFileReader resourceReader =
        new ClassFileReader<>(resourceProvider, this::addIfIncluded, ResourceKind.PROGRAM);
    // Takes one callback per single resource, one for ready-made class batches, and one that is
    // called for providers that cannot be parsed asynchronously.
    compiler.inputApp.visitProgramResources(
        resource -> {
          if (resource.getKind() == ProgramResource.Kind.CF) {
            sawClassFile = true;
            resourceHandler.submit(
                () -> {
                  readResource(resourceReader, resource);
                });
          } else {
            assert resource.getKind() == ProgramResource.Kind.DEX;
            resources.add(resource);
          }
        },
        this::addAllItems,
        this::warnAsyncUnsupported,
        compiler.timing);
    // Read only after the visit, because the list is filled during it.
    hasDexResources = !resources.isEmpty();
    compiler.timing.end();
    processResources(resources);
  }

  public void notifyConsumer(LazyApplication.Builder aConsumer) {
    notifyLibraryProviders(aConsumer::setClasspathClasses, aConsumer::setLibraryClasses);
  }

  /**
   * An empty provider list yields null from createProviders, and the matching consumer is then not
   * called at all.
   */
  public void notifyLibraryProviders(
      Consumer<ClasspathClassCollection> classpathConsumer,
      Consumer<LibraryClassCollection> libraryConsumer) {
    ClassProvider provider =
        createProviders(ResourceKind.CLASSPATH, compiler.inputApp.getClasspathProviders());
    if (provider != null) {
      classpathConsumer.accept(new ClasspathClassCollection(provider));
    }
    provider = createProviders(ResourceKind.LIBRARY, compiler.inputApp.getLibraryProviders());
    if (provider != null) {
      libraryConsumer.accept(new LibraryClassCollection(provider));
    }
  }

  /**
   * Any Throwable, checked or not, is rethrown unchanged through sneakyThrow.
   */
  public void processResources(ArrayList<ProgramResource> resources) {
    try {
      if (!resources.isEmpty()) {
        ArrayList<DexParser> dexResources = new ArrayList<>(resources.size());
        ArrayList<DexParser> primaryResources = new ArrayList<>(4);
        // Starts at the configured level and can only rise through max. With several files, it
        // ends at the highest level that any of them needs.
        ApiLevel enforcedLevel = compiler.options.getMinApiLevel();
        for (ProgramResource resource : resources) {
          DexFile file = new DexFile(resource);
          if (compiler.options.checkDexVersionMinApi) {
            if (!compiler.options.getDexReadingOptions().skipMinApiCheck) {
              DexVersion version = file.version;
              // When the min API is left at its default, it is raised to fit each file. Otherwise
              // each file must already fit the configured level, or it is reported.
              if (compiler.options.getMinApiLevel() == ApiLevel.defaultLevel()) {
                // Raise the min api level to the one required by the dex version.
                // q5.a is the compiler-generated switch map over dex versions.
                ApiLevel requiredLevel;
                switch (q5.a[version.ordinal()]) {
                  case 1:
                    requiredLevel = ApiLevel.f;
                    break;
                  case 2:
                    requiredLevel = ApiLevel.C;
                    break;
                  case 3:
                    requiredLevel = ApiLevel.E;
                    break;
                  case 4:
                    requiredLevel = ApiLevel.G;
                    break;
                  case 5:
                    requiredLevel = ApiLevel.I;
                    break;
                  case 6:
                    assert CompilerOptions.latestApiLevel().isEqualTo(ApiLevel.O);
                    requiredLevel = ApiLevel.O;
                    break;
                  default:
                    throw new Unreachable();
                }
                enforcedLevel = enforcedLevel.max(requiredLevel);
              } else {
                ApiLevel minApiLevel = compiler.options.getMinApiLevel();
                // Version number 40 is tested against one fixed level. Any other file is rejected
                // when its number exceeds the DEX version that the configured min API maps to:
                // with a mapped version of 37, a file of 39 is reported and a file of 35 passes.
                if (version.versionNumber == 40
                    ? !minApiLevel.isGreaterThanOrEqualTo(ApiLevel.I)
                    : DexVersion.fromApiLevel(minApiLevel).versionNumber < version.versionNumber) {
                  compiler.reportUnsupportedDexVersion(version);
                  throw null;
                }
              }
            } else {
              // When skipMinApiCheck is set, every file must be at least V41.
              assert file.version.isGreaterThanOrEqualTo(DexVersion.V41);
            }
          }
          // A plain file needs one parser covering the whole file. A container file is split into
          // one parser per section by createForSections.
          if (!file.version.isContainerDex()) {
            dexResources.add(
                new DexParser(file, ResourceKind.PROGRAM, compiler.options, 0, null));
            continue;
          }
          primaryResources.addAll(DexParser.createForSections(file, compiler.options));
        }
        // Applied only after the loop, so every file in the loop is checked against the originally
        // configured level and not against a level already raised by an earlier file.
        compiler.options.setMinApiLevel(enforcedLevel);

        // Every parser is prepared before any of them adds classes.
        for (DexParser dexResource : IterableUtils.concat(dexResources, primaryResources)) {
          dexResource.prepare();
        }

        // With skipReadingDexClasses set, the parsers are still prepared but add no classes.
        if (!compiler.options.skipReadingDexClasses) {
          ParsingContext simpleContext = ParsingContext.create(compiler.options);
          for (DexParser dexResource : dexResources) {
            // Parsers for plain files run as tasks on resourceHandler, while container-section
            // parsers run in order on the calling thread.
            resourceHandler.execute(
                () -> {
                  dexResource.addClassesTo(pendingItems, simpleContext);
                });
          }
          for (DexParser primaryDexResource : primaryResources) {
            primaryDexResource.addClassesTo(pendingItems, simpleContext);
          }
        }
      }
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * No providers gives null, exactly one is returned as it is, and two or more are wrapped in a
   * CombinedClassProvider of the same kind.
   */
  public ClassProvider createProviders(
      ResourceKind kind, List<ClassFileResourceProvider> providers) {
    List<ClassProvider> resourceProviders =
        ListUtils.map(providers, provider -> createResourceProvider(kind, provider));
    return resourceProviders.isEmpty()
        ? null
        : resourceProviders.size() == 1
            ? resourceProviders.get(0)
            : new CombinedClassProvider(kind, resourceProviders);
  }

  public ClassProvider createResourceProvider(
      ResourceKind kind, ClassFileResourceProvider provider) {
    return new ResourceBasedClassProvider(kind, provider, resourceProvider);
  }

  /**
   * Unwraps one level of WrappedProgramResourceProvider, so the warning names the class of the
   * delegate and not the wrapper.
   */
  public void warnAsyncUnsupported(ProgramResourceProvider provider) {
    Reporter reporter = compiler.options.reporter;
    if (provider instanceof WrappedProgramResourceProvider) {
      provider = ((WrappedProgramResourceProvider) provider).delegate;
    }
    reporter.warning(
        "Program resource provider does not support async parsing: "
            + provider.getClass().getName());
  }

  public void addAllItems(ClassBatch items) {
    pendingItems.addAll(items.classes);
  }

  /**
   * Runs inside a Runnable task, so failures are rethrown unchecked. The read calls back into
   * addIfIncluded for each parsed class.
   */
  public void readResource(ClassFileReader reader, ProgramResource resource) {
    try {
      ThreadTiming timing =
          compiler.timing.createThreadTiming(compiler.options, "Read program resource");
      reader.read(resource.getOrigin(), resource.getBytes());
      // Timing is closed only when the read succeeds.
      timing.end().finish();
    } catch (Throwable e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Non-annotation classes are always queued. Annotation types are dropped only when
   * pruneNonRuntimeAnnotations is set and they are judged not retained.
   */
  public void addIfIncluded(ProgramClass item) {
    if (item.accessFlags.isAnnotation()) {
      boolean included;
      if (compiler.options.pruneNonRuntimeAnnotations) {
        DexAnnotation retention =
            item.annotations().getFirstMatching(compiler.factory.annotationRetentionType);
        if (retention != null) {
          // An annotation type with a Retention annotation is kept only when the text of its value
          // contains RUNTIME.
          included = retention.value.toString().contains("RUNTIME");
        } else {
          ClassType type = item.getType();
          CompilerOptions options = resourceProvider.options;
          // With no Retention annotation, the type is kept if keepAllAnnotations is set or
          // isRetainedAnnotationType accepts it.
          included = options.keepAllAnnotations || DexAnnotation.isRetainedAnnotationType(type, options);
        }
      } else {
        included = true;
      }
      if (!included) {
        return;
      }
    }
    pendingItems.add(item);
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased and never checked, so the original throwable is thrown as it is. The
    // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler sees
    // the path end.
    throw (T) thrown;
  }
}
