/*
 * Fills the metadata hash table of the workspace storage by overriding initializeMetadataHash from
 * MetadataStorageBase and calling the inherited addMetadataHash once per type. Each call pairs a
 * fully qualified type name, written as a string literal, with a fixed Int literal. The names come
 * from several roots: com.android project and model packages, com.intellij.platform.workspace
 * storage and entity packages, org.jetbrains.plugins.gradle sync-action types and
 * com.intellij.gradle tooling-extension types. The class holds no state of its own, and the
 * table's only behaviour is the sequence of calls in its single method.
 */
package com.android.tools.idea.gradle.project.entities.impl

import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase

// Registers the metadata hash for each entity, entity id and related type used by the
// Gradle project model, by calling addMetadataHash from the base class for every name.
public class MetadataStorageImpl : MetadataStorageBase() {

                    /**
                     * Runs 141 addMetadataHash calls in source order, one per line, with no
                     * branching, loops or computed values. The result therefore depends only on
                     * what the base class does with each pair. Every argument is a literal, so the
                     * compiler checks neither the names nor the numbers against the real classes.
                     * A type that is renamed or moved keeps its old string here until this list is
                     * edited by hand.
                     */
                    override fun initializeMetadataHash() {
                                                // The numbers are signed 32-bit Int literals, so
                                                // negative values such as -1975636342 are valid. Any
                                                // replacement must stay within -2147483648 to
                                                // 2147483647, or the literal no longer compiles as
                                                // an Int argument.
                                                addMetadataHash("com.android.tools.idea.gradle.project.entities.GradleAndroidModelEntity", 1859273993)
                addMetadataHash("com.android.tools.idea.gradle.project.entities.GradleModuleModelEntity", 860414102)
                addMetadataHash("com.android.tools.idea.gradle.project.entities.GradleProjectPathEntity", -1975636342)
                addMetadataHash("com.android.tools.idea.gradle.project.entities.GradleAndroidModelEntityId", -1768909912)
                // Not every name is from the com.android packages: this one is a platform
                // workspace type, and the same one-call-per-name form applies to it.
                addMetadataHash("com.intellij.platform.workspace.jps.entities.ModuleId", 369441961)
                addMetadataHash("com.android.tools.idea.gradle.project.model.GradleAndroidModelImpl", 1657983096)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeSourceProvider", 713147243)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.FileImpl", -1013892919)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeCustomSourceDirectoryImpl", 236716780)
                addMetadataHash("com.android.ide.common.repository.AgpVersion", 779049036)
                // The backslash before the dollar sign keeps the literal text
                // AgpVersion$PreviewKind, the JVM binary-name form for a nested type. Without the
                // backslash, Kotlin would read $PreviewKind as a string template reference, and
                // the line would fail to compile.
                addMetadataHash("com.android.ide.common.repository.AgpVersion\$PreviewKind", 1631680313)
                addMetadataHash("com.android.tools.idea.projectsystem.TestComponentType\$DeviceTest", -893227192)
                addMetadataHash("com.android.tools.idea.projectsystem.CommonTestType\$DeviceTest", -760449735)
                addMetadataHash("com.android.tools.idea.projectsystem.TestComponentType\$HostTest", -1391885428)
                addMetadataHash("com.android.tools.idea.projectsystem.CommonTestType\$HostTest", -2078241399)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeAndroidProjectImpl", -914245224)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeAaptOptionsImpl", 1606052470)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeAaptOptions\$Namespacing", -976234809)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeAndroidGradlePluginProjectFlagsImpl", 730983063)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeBasicVariantImpl", -1818980688)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeVariantCoreSerializable", -594772583)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeVariantCoreImpl", 2117522134)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeAndroidArtifactCoreImpl", -1307011003)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeBuildTasksAndOutputInformationImpl", -778716903)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeBytecodeTransformationImpl", 1457664590)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeBytecodeTransformation\$Type", 1692703930)
                addMetadataHash("com.android.tools.idea.gradle.model.CodeShrinker", -1303763191)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeDependenciesCoreImpl", 1228434886)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeDependenciesCoreDirect", 46852092)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeDependencyCoreImpl", -846556793)
                addMetadataHash("com.android.tools.idea.gradle.model.LibraryReference", 8001632)
                addMetadataHash("com.android.tools.idea.gradle.model.ResolverType", 728753551)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeDependenciesCoreRef", 117499923)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.ThrowingIdeDependencies", -1493306531)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeArtifactName", -2028415565)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeTestOptionsImpl", 350613816)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeTestOptions\$Execution", 2074843232)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeUnresolvedDependencyImpl", 1989792250)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeJavaArtifactCoreImpl", 1395099721)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeApiVersionImpl", -599155130)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeClassFieldImpl", -954604302)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeTestSuiteVariantTargetImpl", 296349833)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeTestSuiteTargetImpl", 1809794033)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeTestedTargetVariantImpl", 938026306)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.ThrowingIdeVariantCore", -2137380790)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeSourceProviderContainerImpl", -390662363)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeExtraSourceProviderImpl", 1826023699)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeDependenciesInfoImpl", -101441489)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeJavaCompileOptionsImpl", -938332853)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeLintOptionsImpl", -209270134)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeMultiVariantDataImpl", 563474900)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeBuildTypeContainerImpl", 1904373987)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeBuildTypeImpl", -2060552617)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeProductFlavorImpl", 353509961)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeVectorDrawablesOptionsImpl", -248362631)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeProductFlavorContainerImpl", -1114382819)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeProjectPathImpl", -1790906672)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeAndroidProjectType", -770095711)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeSigningConfigImpl", 795223723)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeTestSuiteImpl", -525100677)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeJUnitEngineInfoImpl", 1714162643)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeTestSuiteSourceImpl", -982450290)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeTestSuiteSource\$SourceType", 192733782)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeVariantBuildInformationImpl", -662765187)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeViewBindingOptionsImpl", -341876684)
                addMetadataHash("com.android.tools.idea.gradle.project.model.GradleAndroidModelData", 960008628)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeDeclaredDependenciesImpl", 2019994276)
                // The name nests two levels of text: IdeDeclaredDependenciesImpl, then a dollar
                // sign, then IdeCoordinatesImpl. Each nested segment needs its own escaped dollar
                // sign.
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeDeclaredDependenciesImpl\$IdeCoordinatesImpl", -667183215)
                addMetadataHash("com.android.tools.lint.detector.api.Desugaring", -1307312824)
                addMetadataHash("com.android.tools.idea.gradle.project.model.AndroidModelFeatures", 730136386)
                addMetadataHash("com.android.sdklib.AndroidVersion", 1650380424)
                addMetadataHash("com.android.tools.idea.model.Namespacing", 866211896)
                addMetadataHash("com.android.projectmodel.DynamicResourceValue", -1418688792)
                addMetadataHash("com.android.resources.ResourceType", 223320696)
                addMetadataHash("com.android.sdklib.devices.Abi", 1474563559)
                addMetadataHash("com.android.tools.idea.model.TestExecutionOption", -650853306)
                addMetadataHash("com.android.tools.idea.model.TestOptions", 1033509383)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeVariantImpl", -175076431)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeAndroidArtifactImpl", 11344619)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeDependencies", -1816906722)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeLibrary", 1847052760)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeArtifactLibrary", -1327217984)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeAndroidLibrary", 768169403)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeUnresolvedAndroidLibrary", -1268847120)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeAndroidLibraryImpl", -581932856)
                addMetadataHash("com.android.ide.common.gradle.Component", 2044744034)
                addMetadataHash("com.android.ide.common.gradle.Module", 298658873)
                addMetadataHash("com.android.ide.common.gradle.Version", -621873869)
                addMetadataHash("com.android.ide.common.gradle.Part", -996558438)
                addMetadataHash("com.android.ide.common.gradle.DEV", -647192376)
                addMetadataHash("com.android.ide.common.gradle.NonNumeric", 1693897211)
                addMetadataHash("com.android.ide.common.gradle.Numeric", 512661288)
                addMetadataHash("com.android.ide.common.gradle.Special", -728154364)
                addMetadataHash("com.android.ide.common.gradle.FINAL", -1382216058)
                addMetadataHash("com.android.ide.common.gradle.GA", -1627025646)
                addMetadataHash("com.android.ide.common.gradle.RC", 2099732585)
                addMetadataHash("com.android.ide.common.gradle.RELEASE", -153974249)
                addMetadataHash("com.android.ide.common.gradle.SNAPSHOT", -1457313540)
                addMetadataHash("com.android.ide.common.gradle.SP", -314728299)
                addMetadataHash("com.android.ide.common.gradle.Separator", 672858518)
                // Library types come in groups such as IdeJavaLibrary, IdeUnresolvedJavaLibrary
                // and IdeJavaLibraryImpl. Each member of a group gets its own call with its own
                // number.
                addMetadataHash("com.android.tools.idea.gradle.model.IdeJavaLibrary", -917497183)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeUnresolvedJavaLibrary", 2014912033)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeJavaLibraryImpl", -1507422917)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeModuleLibrary", 1875531460)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeModuleLibraryImpl", 843613155)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeModuleSourceSet", 2071435594)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeModuleSourceSetImpl", -1364028265)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeModuleWellKnownSourceSet", -505862795)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeUnknownLibrary", -686302859)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeUnresolvedUnknownLibrary", -1341100031)
                addMetadataHash("com.android.tools.idea.gradle.model.IdeUnknownLibraryImpl", -796612134)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeLibraryModelResolverImpl", -1044820107)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeResolvedLibraryTableImpl", -618495050)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.KotlinMultiplatformIdeLibraryTable", 1979204270)
                addMetadataHash("com.android.tools.idea.gradle.model.impl.IdeJavaArtifactImpl", 586445021)
                addMetadataHash("com.android.tools.idea.gradle.project.entities.GradleModuleModelEntityId", -409283803)
                addMetadataHash("com.android.tools.idea.gradle.project.model.GradleModuleModel", 1623172616)
                addMetadataHash("com.android.tools.idea.projectsystem.gradle.GradleProjectPath", -561408553)
                addMetadataHash("com.android.tools.idea.projectsystem.gradle.GradleHolderProjectPath", -1572612363)
                addMetadataHash("com.android.tools.idea.projectsystem.gradle.GradleSourceSetProjectPath", 1532360923)
                addMetadataHash("com.android.tools.idea.gradle.project.entities.GradleProjectPathSymbolicId", -1317621187)
                addMetadataHash("com.intellij.platform.workspace.storage.EntitySource", 1526477969)
                addMetadataHash("com.android.tools.idea.gradle.project.entities.GradleAndroidModelEntityTest\$TestEntitySource", -140470075)
                addMetadataHash("com.android.tools.idea.gradle.project.entities.GradleProjectPathEntitySource", -824432122)
                addMetadataHash("com.intellij.platform.workspace.storage.SymbolicEntityId", -1652952730)
                addMetadataHash("com.android.tools.idea.gradle.project.sync.idea.AndroidGradleProjectEntitySource", 1206513947)
                addMetadataHash("org.jetbrains.plugins.gradle.service.syncAction.GradleSyncPhase", 1187401489)
                addMetadataHash("org.jetbrains.plugins.gradle.service.syncAction.GradleSyncPhase\$DataServices", -1256475695)
                addMetadataHash("org.jetbrains.plugins.gradle.service.syncAction.GradleDataServicesSyncPhase", -1556399787)
                addMetadataHash("org.jetbrains.plugins.gradle.service.syncAction.GradleSyncPhase\$Dynamic", -1614528557)
                addMetadataHash("org.jetbrains.plugins.gradle.service.syncAction.GradleDynamicSyncPhase", -1010561852)
                // The same shape holds for GradleModelFetchPhase. BaseScript, BuildFinished and
                // ProjectLoaded each appear once as a nested name and once as a top-level
                // GradleXxxModelFetchPhase name, so that pairing should be kept when a phase is
                // added or renamed.
                addMetadataHash("com.intellij.gradle.toolingExtension.modelAction.GradleModelFetchPhase", 1808583480)
                addMetadataHash("com.intellij.gradle.toolingExtension.modelAction.GradleModelFetchPhase\$BaseScript", 308611264)
                addMetadataHash("com.intellij.gradle.toolingExtension.modelAction.GradleBaseScriptModelFetchPhase", -1293524369)
                addMetadataHash("com.intellij.gradle.toolingExtension.modelAction.GradleModelFetchPhase\$BuildFinished", 64803236)
                addMetadataHash("com.intellij.gradle.toolingExtension.modelAction.GradleBuildFinishedModelFetchPhase", -651389069)
                addMetadataHash("com.intellij.gradle.toolingExtension.modelAction.GradleModelFetchPhase\$ProjectLoaded", 1151381984)
                addMetadataHash("com.intellij.gradle.toolingExtension.modelAction.GradleProjectLoadedModelFetchPhase", -1086434639)
                addMetadataHash("org.jetbrains.plugins.gradle.service.syncAction.GradleSyncPhase\$Static", -1839677424)
                addMetadataHash("org.jetbrains.plugins.gradle.service.syncAction.GradleStaticSyncPhase", -181947250)
                // This is the last call. A new type goes in as another addMetadataHash line inside
                // this method, with the dollar sign escaped in any nested name and a number that
                // fits in Int.
                addMetadataHash("com.android.tools.idea.gradle.project.sync.idea.AndroidGradleSourceSetEntitySource", 1928524268)
            }
}
