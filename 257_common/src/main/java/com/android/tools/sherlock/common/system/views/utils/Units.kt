/*
 * Turns raw counter numbers into display strings with unit suffixes, and maps trace counter unit
 * descriptions onto those units. Each Units value pairs a display name with a Formatter.
 * Units.format handles NaN, infinity, zero and the sign itself, then passes the non-negative
 * magnitude to the formatter, which may step up through a names array by dividing by 1000 or 1024.
 * formatPlain takes the same path but keeps the exact decimal value instead of rounding.
 * unitFromString splits a unit string into tokens, looks them up in code and name tables, and
 * joins the results with combined.
 */
package com.android.tools.sherlock.common.system.views.utils

import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Instances exist only as the companion constants or as values built by combined, because the
 * constructor is private. Units has no equals override, so == between instances compares identity.
 */
class Units
private constructor(
  val name: String,
  private val formatter: Formatter,
  private val _numerator: Units?,
  private val _denominator: Units?
) {
  // The predefined units pass null for both parts and so report NONE here. Only compound units
  // built by combined carry real parts.
  val numerator: Units
    get() = _numerator ?: NONE

  val denominator: Units
    get() = _denominator ?: NONE

  // Only non-negative values ever reach the formatter, because the sign is written here as a
  // leading "-".
  fun format(value: Long): String =
    when {
      // Negating Long.MIN_VALUE overflows back to itself, so this case formats the magnitude of
      // Long.MAX_VALUE instead.
      value == Long.MIN_VALUE -> "-" + formatter.format(Long.MAX_VALUE)
      value < 0 -> "-" + formatter.format(-value)
      else -> formatter.format(value)
    }

  // Whole-number formatting is preferred for large magnitudes. For example, 123456.7 with
  // MILLISECOND reaches the formatter as the long 123457, while 12.5 stays a double.
  fun format(value: Double): String {
    if (value.isNaN() || value.isInfinite()) {
      // trim drops the trailing space when name is empty, so NONE shows just "NaN" while SECOND
      // shows "Infinity s".
      return "$value $name".trim()
    } else if (value == 0.0) {
      // Returning early keeps -0.0 from printing as "-0" and sends zero through the long path, for
      // example "0ms".
      return formatter.format(0L)
    }
    val magnitude = abs(value)
    // The upper bound keeps roundToLong from saturating. Magnitudes below 100000, and those beyond
    // the long range, are formatted as doubles.
    return if (magnitude >= MIN_DOUBLE_AS_LONG && magnitude <= MAX_DOUBLE_AS_LONG) {
      ((if (value < 0.0) "-" else "") + formatter.format(magnitude.roundToLong()))
    } else {
      ((if (value < 0.0) "-" else "") + formatter.format(magnitude))
    }
  }

  /**
   * Formats the value as data rather than for display.
   *
   * Unlike [format], which may round numbers depending on magnitude, this method preserves the
   * original full value as much as possible using the minimum lossless representation.
   */
  fun formatPlain(value: Double): String =
    when {
      value.isNaN() || value.isInfinite() -> "$value $name".trim()
      // The branch below uses abs so that -0.0, which is not less than 0.0, is passed on as 0.0
      // and gets no sign.
      value < 0.0 -> "-" + formatter.formatPlain(-value)
      else -> formatter.formatPlain(abs(value))
    }

  /**
   * Formatter for metric values, allowing for a choice of unit scaling based on magnitude, or other
   * unit-suffix
   */
  interface Formatter {

    /**
     * Formats the given [value] into a human-readable string. This may scale [value] and adds an
     * appropriate unit suffix.
     *
     * For formatting for data rather than human consumption, use [formatPlain] instead.
     */
    fun format(value: Long): String

    /**
     * Formats the given [value] into a human-readable string. This may scale [value] and adds an
     * appropriate unit suffix.
     *
     * For formatting for data rather than human consumption, use [formatPlain] instead.
     */
    fun format(value: Double): String

    /**
     * Formats as plain number, preserving all decimal places; unlike [format] this method does not
     * round values.
     */
    fun formatPlain(value: Double): String

    /** Formatter object which does not change the number, using locale US. */
    object DEFAULT : Formatter {
      /**
       * Uses US grouping, so 1234567 becomes "1,234,567".
       */
      override fun format(value: Long): String {
        return String.format(Locale.US, "%,d", value)
      }

      override fun format(value: Double): String {
        // %g prints six significant digits, so 2.5 becomes "2.50000".
        return String.format(Locale.US, "%,g", value)
      }

      override fun formatPlain(value: Double): String {
        // Passes the exact decimal form of the value to plain with digit grouping, for example
        // 1234567.5 becomes "1,234,567.5".
        return plain(toExactNumber(value), true)
      }
    }

    /** Formats a value with the DEFAULT formatter followed by a single fixed unit suffix. */
    open class FixedUnit(private val name: String) : Formatter {
      /**
       * The suffix is appended directly, so any separating space must be part of name, as in "
       * fps".
       */
      override fun format(value: Double): String {
        return Formatter.DEFAULT.format(value) + name
      }

      override fun format(value: Long): String {
        return Formatter.DEFAULT.format(value) + name
      }

      override fun formatPlain(value: Double): String {
        return Formatter.DEFAULT.formatPlain(value) + name
      }
    }

    /**
     * Overrides only the double format. Long values and formatPlain fall back to FixedUnit, so
     * format(5L) gives "5%".
     */
    class Percent : FixedUnit("%") {
      override fun format(value: Double): String {
        return when {
          // Exactly 100 is printed without decimals as "100%", instead of "100.00%".
          value == 100.0 -> super.format(100L)
          // Small values keep six significant digits, for example 0.0123 becomes "0.0123000%". At
          // or above 0.05, two decimals are shown, for example 12.5 becomes "12.50%".
          value < CUT_OFF -> String.format(Locale.US, "%,g%%", value)
          else -> String.format(Locale.US, "%,.2f%%", value)
        }
      }

      companion object {
        private const val CUT_OFF = 0.05
      }
    }

    /**
     * Base formatter implementation.
     *
     * @param names The base unit and suffixes to use. The first item is considered the "base unit".
     * @param offset Index into names array considered to be the initial base unit
     * @param base The number-base to scale to; 1000 when labeled by SI prefixes, 1024 for IEC
     *   prefixes.
     * @param threshold The value is scaled to the next unit once it reaches this multiple of
     *   [base].
     * @param precision number of decimal places shown for scaled values
     * @param keepZeroes whether scaled whole numbers keep their decimal places
     * @param useCommas whether to add commas as digit separators in the display
     */
    open class Base(
      protected val names: Array<String>,
      protected val offset: Int,
      protected val base: Int,
      protected val threshold: Double,
      protected val precision: Int,
      protected val keepZeroes: Boolean = true,
      protected val useCommas: Boolean = true,
    ) : Formatter {
      /**
       * Long values share the double scaling logic, so 2048L with BYTE gives "2.000KB".
       */
      override fun format(value: Long): String {
        return format(value.toDouble())
      }

      /**
       * Expects a non-negative value, as passed by Units.format. Scaling starts at names[offset]
       * and moves to the next name each time the value is at least threshold * base.
       */
      override fun format(value: Double): String {
        var v = value
        var unit = offset
        // No scaling happens here: the value is below threshold * base, for example below 1500 for
        // Base1000, or offset already points at the last name. So 1000 bytes prints as "1000B".
        if (v < threshold * base || unit == names.size - 1) {
          // Grouping is added only when the value is too large to scale further because the names
          // have run out.
          val comma = if (useCommas && unit == names.size - 1 && v >= threshold * base) "," else ""
          if (v == v.toLong().toDouble()) {
            return String.format(Locale.US, "%" + comma + "d%s", v.toLong(), names[unit])
          } else {
            return String.format(Locale.US, "%" + comma + "g%s", v, names[unit])
          }
        }
        // For example, with NANOSECOND, 2,500,000 goes to 2500 (µs) and then 2.5 (ms). The loop
        // stops because 2.5 is below 1500.
        while (unit < names.size - 1 && v >= threshold * base) {
          v /= base
          unit++
        }
        val suffix = names[unit]
        // Whole scaled values drop their decimals only when keepZeroes is false, as with
        // Frequency: 2,000,000 Hz gives "2MHz", while 1,500,000 Hz gives "1.50MHz".
        return if (keepZeroes || v != v.toLong().toDouble()) {
          // Above the long range, toLong would saturate, so %g is used instead.
          if (v > Long.MAX_VALUE) {
            String.format(
              Locale.US,
              "%" + (if (useCommas) "," else "") + "g%s",
              v,
              suffix,
            )
          } else if (keepZeroes && base == 1024) {
            // Whole part followed by a truncated three-digit fraction
            val major = v.toLong()
            // The fraction is cut off rather than rounded, so 1.9999 gives a minor part of 999.
            // %03d pads it, so 2.0 KB prints as "2.000KB".
            val minor = ((v - major) * 1000).toInt()
            String.format(
              Locale.US,
              "%" + (if (unit == names.size - 1) (if (useCommas) "," else "") else "") + "d.%03d%s",
              major,
              minor,
              suffix,
            )
          } else {
            // Uses the precision field. For example, 2.5 ms with Base1000 prints as "2.500ms".
            String.format(
              Locale.US,
              "%" + (if (useCommas) "," else "") + "." + precision + "f%s",
              v,
              suffix,
            )
          }
        } else {
          // Reached only when keepZeroes is false and the scaled value is whole.
          String.format(Locale.US, "%" + (if (useCommas) "," else "") + "d%s", v.toLong(), suffix)
        }
      }

      /**
       * Picks the same unit as format, but by multiplying the threshold instead of dividing the
       * value. The value is then divided exactly with BigDecimal, so 3072.0 bytes gives unit 1
       * with scalePower 1, and 3072 / 1024 gives "3KB".
       */
      override fun formatPlain(value: Double): String {
        var unit = offset
        var scalePower = 0
        var scaledThreshold = threshold * base
        while (unit < names.size - 1 && value >= scaledThreshold) {
          scaledThreshold *= base
          scalePower++
          unit++
        }
        val exact = toExactNumber(value)
        val exactScaled =
          if (scalePower == 0) {
            exact
          } else {
            // With bases 1000 and 1024 the quotient always has a finite decimal expansion, so
            // divide without a MathContext does not throw. A base with prime factors other than 2
            // and 5 could raise ArithmeticException here.
            exact.divide(BigDecimal.valueOf(base.toLong()).pow(scalePower))
          }
        // Unlike format, the digit grouping here follows useCommas at every unit, not only at the
        // last name.
        return plain(exactScaled, useCommas) + names[unit]
      }
    }

    /** 1024-base formatter showing three decimal places. */
    class Base2(names: Array<String>, offset: Int) :
      Base(names, offset, 1024, 1.5, 3, true)

    /** 1000-base formatter with a precision of 3 decimal places. */
    class Base1000(names: Array<String>, offset: Int) :
      Base(names, offset, 1000, 1.5, 3, true)

    /** 1000-base formatter with a precision of 2 decimal places, without digit separators. */
    class Frequency(names: Array<String>, offset: Int) :
      Base(names, offset, 1000, 1.0, 2, false, false)

    companion object {
      /**
       * When the double is exactly a widened float, the shorter float string is used. For example,
       * 0.1f widened prints "0.1" rather than 0.10000000149011612. Other values use
       * Double.toString through BigDecimal.valueOf.
       */
      private fun toExactNumber(value: Double): BigDecimal =
        if (value <= Float.MAX_VALUE && value.toFloat().toDouble() == value) {
          // Preserve the original float value as a double, instead of exposing binary float
          // representation.
          BigDecimal(value.toFloat().toString())
        } else {
          BigDecimal.valueOf(value)
        }

      /**
       * Shows at most 15 fraction digits, with any trailing zeros dropped. Longer fractions are
       * rounded using DecimalFormat's default HALF_EVEN mode.
       */
      private fun plain(value: BigDecimal, useCommas: Boolean): String =
        DecimalFormat(
            if (useCommas) "#,##0.###############" else "0.###############",
            DecimalFormatSymbols(Locale.US),
          )
          .format(value)
    }
  }

  companion object {
    /**
     * Each array index is one scaling step, and a formatter's offset picks the starting entry.
     * Companion properties are initialized in declaration order, so these arrays must come before
     * the Units constants that read them.
     */
    private val BIT_NAMES =
      arrayOf(
        "bit",
        "Kb",
        "Mb",
        "Gb",
        "Tb",
        "Pb",
      )

    private val BYTE_NAMES =
      arrayOf(
        "B",
        "KB",
        "MB",
        "GB",
        "TB",
        "PB",
      )

    private val FREQUENCY_NAMES =
      arrayOf(
        "Hz",
        "KHz",
        "MHz",
        "GHz",
        "THz",
        "PHz",
      )

    private val TIME_NAMES =
      arrayOf(
        "ns",
        "\u00b5s",
        "ms",
        "s",
      )

    private val POWER_NAMES =
      arrayOf(
        "mW",
        "W",
        "kW",
      )

    /**
     * NONE is the identity that combined, numerator and denominator compare against. It formats
     * with plain grouping and no suffix.
     */
    val NONE = Units("", Formatter.DEFAULT, null, null)
    /**
     * ENERGY_UNIT is a const, so it is inlined here even though it is declared further down.
     */
    val ENERGY = Units(ENERGY_UNIT, Formatter.FixedUnit(ENERGY_UNIT), null, null)
    val PERCENT = Units("%", Formatter.Percent(), null, null)
    val FPS = Units("fps", Formatter.FixedUnit(" fps"), null, null)
    val BIT = Units("bit", Formatter.Base1000(BIT_NAMES, 0), null, null)
    val KILOBIT = Units("Kb", Formatter.Base1000(BIT_NAMES, 1), null, null)
    val MEGABIT = Units("Mb", Formatter.Base1000(BIT_NAMES, 2), null, null)
    val GIGABIT = Units("Gb", Formatter.Base1000(BIT_NAMES, 3), null, null)
    val TERABIT = Units("Tb", Formatter.Base1000(BIT_NAMES, 4), null, null)
    val PETABIT = Units("Pb", Formatter.Base1000(BIT_NAMES, 5), null, null)
    /**
     * Byte units scale by 1024 and always show three truncated decimals once they have scaled.
     */
    val BYTE = Units("B", Formatter.Base2(BYTE_NAMES, 0), null, null)
    val KILOBYTE = Units("KB", Formatter.Base2(BYTE_NAMES, 1), null, null)
    val MEGABYTE = Units("MB", Formatter.Base2(BYTE_NAMES, 2), null, null)
    val GIGABYTE = Units("GB", Formatter.Base2(BYTE_NAMES, 3), null, null)
    val TERABYTE = Units("TB", Formatter.Base2(BYTE_NAMES, 4), null, null)
    val PETABYTE = Units("PB", Formatter.Base2(BYTE_NAMES, 5), null, null)
    /**
     * Frequency formatters scale once the value reaches 1000 times the base unit, and they never
     * add grouping commas.
     */
    val HERTZ = Units("Hz", Formatter.Frequency(FREQUENCY_NAMES, 0), null, null)
    val KHZ = Units("KHz", Formatter.Frequency(FREQUENCY_NAMES, 1), null, null)
    val MHZ = Units("MHz", Formatter.Frequency(FREQUENCY_NAMES, 2), null, null)
    val GIGAHERTZ = Units("GHz", Formatter.Frequency(FREQUENCY_NAMES, 3), null, null)
    val TERAHERTZ = Units("THz", Formatter.Frequency(FREQUENCY_NAMES, 4), null, null)
    val PETAHERTZ = Units("PHz", Formatter.Frequency(FREQUENCY_NAMES, 5), null, null)
    val NANOSECOND = Units("ns", Formatter.Base1000(TIME_NAMES, 0), null, null)
    val MICROSECOND = Units("\u00b5s", Formatter.Base1000(TIME_NAMES, 1), null, null)
    val MILLISECOND = Units("ms", Formatter.Base1000(TIME_NAMES, 2), null, null)
    val SECOND = Units("s", Formatter.Base1000(TIME_NAMES, 3), null, null)
    val MINUTE = Units("min", Formatter.FixedUnit(" min"), null, null)
    val HOUR = Units("h", Formatter.FixedUnit(" h"), null, null)
    /**
     * These count units keep a leading space in every name, so the output reads "2.500 K Vertex".
     */
    val VERTEX =
      Units(
        "Vertex",
        Formatter.Base1000(arrayOf(" Vertex", " K Vertex", " M Vertex", " G Vertex"), 0),
        null,
        null,
      )
    val PIXEL =
      Units(
        "Pixel",
        Formatter.Base1000(arrayOf(" Pixel", " K Pixel", " M Pixel", " G Pixel"), 0),
        null,
        null,
      )
    val TRIANGLE =
      Units(
        "Triangle",
        Formatter.Base1000(arrayOf(" Triangle", " K Triangle", " M Triangle", " G Triangle"), 0),
        null,
        null,
      )
    val PRIMITIVE =
      Units(
        "Primitive",
        Formatter.Base1000(arrayOf(" Primitive", " K Primitive", " M Primitive", " G Primitive"), 0),
        null,
        null,
      )
    val FRAGMENT =
      Units(
        "Fragment",
        Formatter.Base1000(arrayOf(" Fragment", " K Fragment", " M Fragment", " G Fragment"), 0),
        null,
        null,
      )
    val INSTRUCTION =
      Units(
        "Instruction",
        Formatter.Base1000(arrayOf(" Instruction", " K Instruction", " M Instruction", " G Instruction"), 0),
        null,
        null,
      )
    val MILLIWATT = Units("mW", Formatter.Base1000(POWER_NAMES, 0), null, null)
    val WATT = Units("W", Formatter.Base1000(POWER_NAMES, 1), null, null)
    val KILOWATT = Units("kW", Formatter.Base1000(POWER_NAMES, 2), null, null)
    val JOULE = Units("J", Formatter.FixedUnit(" J"), null, null)
    val VOLT = Units("V", Formatter.FixedUnit(" V"), null, null)
    val AMPERE = Units("A", Formatter.FixedUnit(" A"), null, null)
    val CELSIUS = Units("\u00b0C", Formatter.FixedUnit("\u00b0C"), null, null)
    val FAHRENHEIT = Units("\u00b0F", Formatter.FixedUnit("\u00b0F"), null, null)
    val KELVIN = Units("K", Formatter.FixedUnit(" K"), null, null)

    private const val ENERGY_UNIT = "\u00b5ws"

    /** Doubles of at least this magnitude are rounded to a long value before formatting. */
    private const val MIN_DOUBLE_AS_LONG = 100000.0

    /** Used to limit conversions between doubles to long when writing values */
    private const val MAX_DOUBLE_AS_LONG = Long.MAX_VALUE.toDouble()

    /**
     * Used by bytesToMb: 1,048,576 bytes gives 1.0.
     */
    private const val BYTES_PER_MB = 1024.0 * 1024.0

    /**
     * Numeric unit codes accepted by parseUnits. A code is used only if it is one of these keys,
     * and the listing order has no effect on lookup.
     */
    private val UNITS =
      mapOf(
        0 to NONE,
        1 to BIT,
        2 to KILOBIT,
        3 to MEGABIT,
        4 to GIGABIT,
        5 to TERABIT,
        6 to PETABIT,
        7 to BYTE,
        8 to KILOBYTE,
        9 to MEGABYTE,
        10 to GIGABYTE,
        11 to TERABYTE,
        12 to PETABYTE,
        13 to HERTZ,
        14 to KHZ,
        15 to MHZ,
        16 to GIGAHERTZ,
        17 to TERAHERTZ,
        18 to PETAHERTZ,
        19 to NANOSECOND,
        20 to MICROSECOND,
        21 to MILLISECOND,
        22 to SECOND,
        23 to MINUTE,
        24 to HOUR,
        25 to VERTEX,
        26 to PIXEL,
        27 to TRIANGLE,
        38 to PRIMITIVE,
        39 to FRAGMENT,
        40 to INSTRUCTION,
        28 to MILLIWATT,
        29 to WATT,
        30 to KILOWATT,
        31 to JOULE,
        32 to VOLT,
        33 to AMPERE,
        34 to CELSIUS,
        35 to FAHRENHEIT,
        36 to KELVIN,
        37 to PERCENT,
      )

    /**
     * Name aliases, matched exactly as given after trimming. Case variants are listed separately,
     * so "khz" does not match.
     */
    private val UNITS_BY_NAME =
      mapOf(
        "bytes" to BYTE,
        "B" to BYTE,
        "KB" to KILOBYTE,
        "MB" to MEGABYTE,
        "GB" to GIGABYTE,
        "Hz" to HERTZ,
        "hz" to HERTZ,
        "KHz" to KHZ,
        "kHz" to KHZ,
        "MHz" to MHZ,
        "mhz" to MHZ,
        "GHz" to GIGAHERTZ,
        "ghz" to GIGAHERTZ,
        "C" to CELSIUS,
        "celsius" to CELSIUS,
        "\u00b0C" to CELSIUS,
        "%" to PERCENT,
        "pct" to PERCENT,
        "percent" to PERCENT,
        "fps" to FPS,
        "ns" to NANOSECOND,
        "us" to MICROSECOND,
        "\u00b5s" to MICROSECOND,
        "ms" to MILLISECOND,
        "s" to SECOND,
        "sec" to SECOND,
        "mW" to MILLIWATT,
        "W" to WATT,
        "V" to VOLT,
        "A" to AMPERE,
        "J" to JOULE,
      )

    /**
     * Uses the 1024-based BYTE scaling: 2048 gives "2.000KB".
     */
    fun numBytesToString(value: Long): String = BYTE.format(value)

    fun bytesToMb(value: Long): Double = value.toDouble() / BYTES_PER_MB

    /**
     * Always uses two decimals in MB: 1,048,576 gives "1.00MB", or "1.00" when showUnit is false.
     */
    fun numBytesToMbString(value: Long, showUnit: Boolean = true): String {
      return formatFixedDecimals(
        bytesToMb(value),
        2,
        if (showUnit) MEGABYTE.name else null,
      )
    }

    /**
     * The suffix is appended without a space. A null unit gives no suffix at all.
     */
    private fun formatFixedDecimals(value: Double, decimals: Int, unit: String?): String {
      val suffix = unit.orEmpty()
      if (value != 0.0) {
        val rounded = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP)
        // A non-zero value that would round to zero is shown as a bound instead. For example, 1000
        // bytes is about 0.00095 MB, which prints as "<0.01MB", or "-<0.01MB" when negative.
        if (rounded.signum() == 0) {
          val positiveMin = BigDecimal.ONE.movePointLeft(decimals)
          val prefix = if (value < 0.0) "-" else ""
          return prefix + "<" + positiveMin.toPlainString() + suffix
        }
      }
      // Exact zero also ends up here and prints as "0.00" followed by the suffix.
      return String.format(Locale.US, "%,.${decimals}f%s", value, suffix)
    }

    /**
     * Returns the Units instance used to format for the given Android trace counter unit string
     * description.
     */
    fun unitFromString(
      unitStr: String,
      type: CounterInfo.Type,
      rawType: String = "",
    ): Units {
      // A unit string that is blank after trimming falls back to guesses from type and rawType.
      val unit = unitStr.trim()
      if (unit.isEmpty()) {
        return when {
          type == CounterInfo.Type.Energy -> ENERGY
          // The checks run in order, so "thermal_throttle" gives NONE before the thermal rule, and
          // "cpu_frequency" gives KHZ before the general HERTZ rule.
          rawType.contains("throttle") -> NONE
          rawType.startsWith("thermal_") || rawType.contains("temperature") -> CELSIUS
          rawType.startsWith("cpu_") && rawType.contains("frequency") -> KHZ
          rawType.contains("frequency") -> HERTZ
          else -> NONE
        }
      }

      // Only the first '/' splits the string, so in "B/s/x" the denominator text is "s/x".
      // parseUnits then matches that token by name, and it matches nothing.
      val splitUnit = unit.split('/', limit = 2)
      val numerStr = splitUnit[0]
      val denomStr = splitUnit.getOrNull(1).orEmpty()
      // Tokens that match nothing are dropped, so "B/foo" gives just BYTE.
      return combined(parseUnits(numerStr), parseUnits(denomStr))
    }

    /**
     * Single units on each side go to the Units overload and keep their own scaling. Lists with
     * more than one unit fall through to a name-only unit built with the DEFAULT formatter.
     */
    private fun combined(numer: Array<Units>, denom: Array<Units>): Units {
      if (numer.isEmpty() && denom.isEmpty()) {
        return NONE
      }

      // For example, "/ms" gives "per ms".
      if (numer.isEmpty() && denom.size == 1) {
        return combined(NONE, denom[0])
      }

      if (numer.size == 1 && denom.isEmpty()) {
        return numer.get(0)
      }

      if (numer.size == 1 && denom.size == 1) {
        return combined(numer.get(0), denom.get(0))
      }

      // Several units are joined with a dot operator, for example "B:s" becomes "B⋅s". NONE
      // entries are dropped because their name is empty.
      val n: String = numer.filter { it.name.isNotEmpty() }.joinToString("\u22c5") { it.name }

      val d: String = denom.filter { it.name.isNotEmpty() }.joinToString("\u22c5") { it.name }

      // The new parts are name-only units with DEFAULT formatters, so values of a multi-unit
      // result never scale.
      return Units(
        name =
          if (n.isEmpty()) {
            "per $d"
          } else if (d.isEmpty()) {
            n
          } else {
            "$n/$d"
          },
        formatter = Formatter.DEFAULT,
        _numerator = if (n.isEmpty()) NONE else Units(n, Formatter.DEFAULT, null, null),
        _denominator = if (d.isEmpty()) NONE else Units(d, Formatter.DEFAULT, null, null),
      )
    }

    /**
     * Both checks compare identity with NONE. A denominator of NONE returns the numerator instance
     * itself.
     */
    fun combined(numer: Units, denom: Units): Units {
      if (numer == NONE && denom == NONE) {
        return NONE
      }
      if (numer == NONE) {
        // There is no numerator to scale by, so values print with DEFAULT grouping: 5 gives "5",
        // with the name "per s".
        return Units("per " + denom.name, Formatter.DEFAULT, NONE, denom)
      }
      if (denom == NONE) {
        return numer
      }
      // Values are scaled only by the numerator. The denominator adds only its name: BYTE over
      // SECOND with 2048 gives "2.000KB/s".
      val formatter: Formatter =
        object : Formatter {
          override fun format(value: Long): String {
            return numer.format(value) + "/" + denom.name
          }

          override fun format(value: Double): String {
            return numer.format(value) + "/" + denom.name
          }

          override fun formatPlain(value: Double): String {
            return numer.formatPlain(value) + "/" + denom.name
          }
        }
      return Units(
        name = numer.name + "/" + denom.name,
        formatter = formatter,
        _numerator = numer,
        _denominator = denom,
      )
    }

    /**
     * Splits on ':' and trims each part. Empty pieces are ignored and unknown ones are dropped, so
     * the result may be empty.
     */
    private fun parseUnits(units: String): Array<Units> {
      if (units.isEmpty()) {
        return emptyArray()
      }
      return units
        .split(":")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .mapNotNull {
          // A numeric token not found in UNITS gets a second lookup by its text in UNITS_BY_NAME.
          // That finds nothing, since no name key there is numeric, so a code such as "99" is
          // dropped.
          it.toIntOrNull()?.let { index -> UNITS[index] ?: UNITS_BY_NAME[it] }
            ?: UNITS_BY_NAME[it]
        }
        .toTypedArray()
    }
  }
}
