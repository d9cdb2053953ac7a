/*
 * Describes, for the workspace model storage, the shapes of two Soong entity sources and two
 * Android entities, then records an integer hash for each fully qualified type name. The
 * MetadataStorageBase superclass invokes both overrides, so nothing here calls them directly.
 * initializeMetadata builds each description from property metadata, naming types by strings, and
 * initializeMetadataHash pairs each name with its hash. Every name string must match its class in
 * com.android.tools.asfp.soong.project exactly, since each description refers to its class only
 * through that string.
 */
package com.android.tools.asfp.soong.project.impl

import com.intellij.platform.workspace.storage.metadata.impl.MetadataStorageBase
import com.intellij.platform.workspace.storage.metadata.model.EntityMetadata
import com.intellij.platform.workspace.storage.metadata.model.FinalClassMetadata
import com.intellij.platform.workspace.storage.metadata.model.OwnPropertyMetadata
import com.intellij.platform.workspace.storage.metadata.model.ValueTypeMetadata

object MetadataStorageImpl : MetadataStorageBase() {
  override fun initializeMetadata() {
    // The String and List primitive descriptors are built once and shared, and the list properties
    // below combine them as ParameterizedType(List, [String]), meaning List<String>.
    val stringProperty = ValueTypeMetadata.SimpleType.PrimitiveType("String", false)
    val listProperty = ValueTypeMetadata.SimpleType.PrimitiveType("List", false)
    // SoongEntitySource is described as an object (ObjectMetadata) with one virtualFileUrl
    // property whose type flag is true, while the entity properties further down pass false.
    addMetadata(FinalClassMetadata.ObjectMetadata("com.android.tools.asfp.soong.project.SoongEntitySource", listOf(OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true), false, false, false, false)), superTypes = listOf("com.intellij.platform.workspace.storage.EntitySource")))
    // SoongGeneratedEntitySource is a regular class that adds a String key ahead of the same
    // virtualFileUrl, and both sources name EntitySource as their supertype.
    addMetadata(FinalClassMetadata.ClassMetadata("com.android.tools.asfp.soong.project.SoongGeneratedEntitySource", listOf(OwnPropertyMetadata("key", stringProperty, false, false, false, false), OwnPropertyMetadata("virtualFileUrl", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), true), false, false, false, false)), superTypes = listOf("com.intellij.platform.workspace.storage.EntitySource")))
    // The root entity holds entitySource, buildTop and outDir as single values, plus four string
    // lists: content roots, Soong module dirs, excluded dirs and kept files. It is tied by name to
    // AndroidWorkspaceRootEntityData and has WorkspaceEntity as its supertype.
    addMetadata(EntityMetadata("com.android.tools.asfp.soong.project.AndroidWorkspaceRootEntity", listOf(OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false), false, false, false, false), OwnPropertyMetadata("buildTop", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false), false, false, false, false), OwnPropertyMetadata("outDir", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false), false, false, false, false), OwnPropertyMetadata("contentRoots", ValueTypeMetadata.ParameterizedType(listProperty, listOf(stringProperty)), false, false, false, false), OwnPropertyMetadata("soongModuleDirs", ValueTypeMetadata.ParameterizedType(listProperty, listOf(stringProperty)), false, false, false, false), OwnPropertyMetadata("excludeDirs", ValueTypeMetadata.ParameterizedType(listProperty, listOf(stringProperty)), false, false, false, false), OwnPropertyMetadata("keptFiles", ValueTypeMetadata.ParameterizedType(listProperty, listOf(stringProperty)), false, false, false, false)), listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"), kotlin.collections.emptyList(), "com.android.tools.asfp.soong.project.impl.AndroidWorkspaceRootEntityData", false))
    // AndroidOpenFileEntity follows the same layout, with a single file URL beside its source.
    addMetadata(EntityMetadata("com.android.tools.asfp.soong.project.AndroidOpenFileEntity", listOf(OwnPropertyMetadata("entitySource", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.EntitySource"), false), false, false, false, false), OwnPropertyMetadata("file", ValueTypeMetadata.SimpleType.CustomType(FinalClassMetadata.KnownClass("com.intellij.platform.workspace.storage.url.VirtualFileUrl"), false), false, false, false, false)), listOf("com.intellij.platform.workspace.storage.WorkspaceEntity"), kotlin.collections.emptyList(), "com.android.tools.asfp.soong.project.impl.AndroidOpenFileEntityData", false))
  }
  
  override fun initializeMetadataHash() {
    // Five names get hashes here: the four types described above plus the EntitySource supertype
    // they all reference.
    addMetadataHash("com.intellij.platform.workspace.storage.EntitySource", -441411162)
    addMetadataHash("com.android.tools.asfp.soong.project.SoongEntitySource", -1645540627)
    addMetadataHash("com.android.tools.asfp.soong.project.SoongGeneratedEntitySource", -1785572422)
    addMetadataHash("com.android.tools.asfp.soong.project.AndroidWorkspaceRootEntity", 1451604932)
    addMetadataHash("com.android.tools.asfp.soong.project.AndroidOpenFileEntity", 1622032650)
  }
}
