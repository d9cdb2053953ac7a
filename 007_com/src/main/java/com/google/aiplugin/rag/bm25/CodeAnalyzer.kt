/*
 * Tokenizes text for code search by splitting identifiers into their parts, while also keeping the
 * whole identifier, then lowercasing and removing English stop words.
 */
package com.google.aiplugin.rag.bm25

import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.analysis.CharArraySet
import org.apache.lucene.analysis.LowerCaseFilter
import org.apache.lucene.analysis.StopFilter
import org.apache.lucene.analysis.TokenStream
import org.apache.lucene.analysis.Tokenizer
import org.apache.lucene.analysis.en.EnglishAnalyzer
import org.apache.lucene.analysis.en.EnglishPossessiveFilter
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter
import org.apache.lucene.analysis.standard.StandardTokenizer

/**
 * An analyzer (tokenizer + analysis chain) for code
 */
class CodeAnalyzer(private val stopWords: CharArraySet = EnglishAnalyzer.ENGLISH_STOP_WORDS_SET) : Analyzer() {
  override fun createComponents(fieldName: String): TokenStreamComponents {
    val source: Tokenizer = StandardTokenizer()
    var result: TokenStream = EnglishPossessiveFilter(source)
    // For "getUserId2", these flags give "getUserId2", "get", "User", "Id" and "2", which are
    // lowercased next.
    val wdfFlags = (WordDelimiterGraphFilter.GENERATE_WORD_PARTS
            or WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS
            or WordDelimiterGraphFilter.PRESERVE_ORIGINAL
            or WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE
            or WordDelimiterGraphFilter.SPLIT_ON_NUMERICS)
    result = WordDelimiterGraphFilter(result, wdfFlags, null)
    result = LowerCaseFilter(result)
    // Runs after lowercasing so that capitalized stop words such as "The" are matched and removed.
    result = StopFilter(result, stopWords)
    return TokenStreamComponents(source, result)
  }

  /**
   * Lucene applies normalize to terms it does not tokenize, such as wildcard or prefix terms. Here
   * those terms only lose possessives and are lowercased, without splitting or stop word removal.
   */
  protected override fun normalize(fieldName: String, `in`: TokenStream): TokenStream {
    var result: TokenStream = EnglishPossessiveFilter(`in`)
    result = LowerCaseFilter(result)
    return result
  }
}
