/*
 * Keeps prompt templates grouped by scheme, one mutable list per scheme, in an EnumMap. The
 * editing methods change those lists in place. The queries either test them or merge them across
 * schemes, keeping only enabled templates when forPopup is true. Equality and hashing depend only
 * on the map contents.
 */
package com.android.studio.ml.templates

import java.util.EnumMap

/**
 * Manages prompt templates for each [PromptTemplateScheme].
 */
class Templates {
  var values: MutableMap<PromptTemplateScheme, MutableList<PromptTemplate>> =
    EnumMap<PromptTemplateScheme, MutableList<PromptTemplate>>(PromptTemplateScheme::class.java)

  fun newPromptTemplate(name: String, enabled: Boolean) : PromptTemplate {
    return PromptTemplate(name, "", enabled = true)
  }

  /**
   * A scheme with no entry, or a null scheme, yields an empty list.
   */
  fun getTemplates(scheme: PromptTemplateScheme?) : List<PromptTemplate> {
    return values.getOrDefault(scheme, emptyList())
  }

  fun setTemplates(scheme: PromptTemplateScheme, templates: MutableList<PromptTemplate>) {
    // This stores the caller's list itself, so later add and remove calls also change that list.
    values[scheme] = templates
  }

  fun add(scheme: PromptTemplateScheme, template: PromptTemplate) {
    // The list for a scheme is created on its first add.
    values.computeIfAbsent(scheme) { mutableListOf() }.add(template)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Templates) return false
    return values == other.values
  }

  override fun hashCode(): Int {
    return values.hashCode()
  }

  fun remove(scheme: PromptTemplateScheme, template: PromptTemplate) {
    val templates = values[scheme] ?: return
    // Removes the first equal element. Nothing happens if the scheme has no list.
    templates.remove(template)
  }

  fun hasPrompts(forPopup: Boolean) : Boolean {
    for (scheme in PromptTemplateScheme.values()) {
      var prompts = values.getOrDefault(scheme, emptyList())
      if (forPopup) {
        prompts = prompts.filter { it.enabled }
      }
      if (prompts.isNotEmpty()) {
        return true
      }
    }
    return false
  }

  fun getEffectivePrompts(forPopup: Boolean) : List<PromptTemplate> {
    // Project prompts override IDE prompts with the same name
    val result = LinkedHashMap<String, PromptTemplate>()
    // IDE is read before Project, so a Project template overwrites an IDE template of the same
    // name. The name keeps its first position, e.g. IDE [a, b] plus Project [b'] gives [a, b'].
    for (scheme in arrayOf(PromptTemplateScheme.IDE, PromptTemplateScheme.Project)) {
      var prompts = values.getOrDefault(scheme, emptyList())
      if (forPopup) {
        prompts = prompts.filter { it.enabled }
      }
      for (p in prompts) {
        result[p.name] = p
      }
    }
    return result.values.toList()
  }

  fun count() : Int {
    // Counts every stored template, enabled or not, including same-named ones in different
    // schemes.
    return this.values.values.sumOf { it.size }
  }
}
