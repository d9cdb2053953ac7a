/*
 * Turns numeric counter values into display strings with unit suffixes. Each Units pairs a display
 * name with a Formatter. The public format methods deal with the sign, NaN, infinity and zero,
 * then pass a non-negative magnitude to that formatter, which may rescale it through a names
 * table, for example bytes to KB or ns to ms. The companion holds the predefined units and
 * resolves a unit string by numeric code or by name, using a slash to split numerator from
 * denominator. Single-unit ratios let the numerator's formatter scale the value; multi-part units
 * print plain comma-grouped numbers.
 */
package com.android.tools.sherlock.common.system.views.utils

import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.views.utils.Units.Formatter.Base1000
import com.android.tools.sherlock.common.system.views.utils.Units.Formatter.Base2
import com.android.tools.sherlock.common.system.views.utils.Units.Formatter.DEFAULT
import com.android.tools.sherlock.common.system.views.utils.Units.Formatter.FixedUnit
import com.android.tools.sherlock.common.system.views.utils.Units.Formatter.Frequency
import com.android.tools.sherlock.common.system.views.utils.Units.Formatter.Percent
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Classes and helper functions to format various units.
 *
 * 一个数字 + 单位后缀
 *
 * @property name 单位后缀字符窜
 */
class Units
/**
 * The constructor is private, so every instance is built inside Units. equals is not overridden,
 * which makes the identity checks against NONE in combined() work as a "no unit" test.
 */
private constructor(
  val name: String,
  private val formatter: Formatter, // 数字与单位的拼接格式
  private val _numerator: Units? = null, // 分子单位
  private val _denominator: Units? = null, // 分母单位
) {
  // A missing numerator or denominator reads as NONE, so callers never see null. Units not built
  // by combined() report NONE for both.
  val numerator: Units
    get() = _numerator ?: NONE

  val denominator: Units
    get() = _denominator ?: NONE

  /** 格式化 Long 类型的值 */
  fun format(value: Long): String {
    // Formatters only receive non-negative values from here, and the sign is added back as a
    // prefix. For example, -2048 on BYTE gives "-2.000KB".
    return when {
      // Long.MIN_VALUE has no positive counterpart because negating it overflows. It is shown as
      // the negated Long.MAX_VALUE instead, which is one lower in magnitude.
      value == Long.MIN_VALUE -> "-${formatter.format(Long.MAX_VALUE)}"
      value < 0 -> "-${formatter.format(-value)}"
      else -> formatter.format(value)
    }
  }

  /** 格式化 Double 类型的值 */
  fun format(value: Double): String {
    // The unit name stays as text, so NaN on MILLISECOND gives "NaN ms". trim drops the trailing
    // space when the name is empty, as for NONE.
    if (value.isNaN() || value.isInfinite()) {
      return "$value $name".trim()
    }

    // This catches -0.0 as well as 0.0 and sends it down the Long path, so zero never gets a minus
    // sign and DEFAULT prints "0" rather than a %g form.
    if (value == 0.0) {
      return formatter.format(0L)
    }

    // 转换成正数格式化后再加上负号
    val raw = abs(value)

    // Large magnitudes are rounded to Long so that DEFAULT-based formatters print grouped
    // integers; for example, 123456.7 on NONE gives "123,457". Below 100000 the fraction is kept.
    // Above the Long range the Double path is used, because roundToLong would clamp.
    return if (
      raw >= MIN_DOUBLE_AS_LONG &&
      raw <= MAX_DOUBLE_AS_LONG) {
      (if (value < 0) "-" else "") + formatter.format(raw.roundToLong())
    } else {
      (if (value < 0) "-" else "") + formatter.format(raw)
    }
  }

  companion object {
    private const val MIN_DOUBLE_AS_LONG = 100000.0
    /**
     * This is just under Long.MAX_VALUE as a Double. Base also uses it to switch to %g when the
     * whole part would not fit in a Long.
     */
    private const val MAX_DOUBLE_AS_LONG = 9.223372036854775E18
    private const val ENERGY_UNIT = "µws"
    private const val BYTES_PER_MB = 1024.0 * 1024.0

    /**
     * The Base formatter indexes these tables: offset picks the starting suffix and scaling walks
     * toward the end. The last entry is where scaling stops, so time tops out at seconds and power
     * at kW.
     */
    private val BIT_NAMES = arrayOf("bit", "Kb", "Mb", "Gb", "Tb", "Pb")
    private val BYTE_NAMES = arrayOf("B", "KB", "MB", "GB", "TB", "PB")
    private val FREQUENCY_NAMES = arrayOf("Hz", "KHz", "MHz", "GHz", "THz", "PHz")
    private val TIME_NAMES = arrayOf("ns", "µs", "ms", "s")
    private val POWER_NAMES = arrayOf("mW", "W", "kW")

    /** Format a unitless value. */
    val NONE = Units("", DEFAULT)

    /** 能量的单位 */
    val ENERGY = Units(ENERGY_UNIT, FixedUnit(ENERGY_UNIT))

    /** 百分比单位 数字格式化成百分比 */
    val PERCENT = Units("%", Percent())

    /** Frames per second. */
    val FPS = Units("fps", FixedUnit(" fps"))

    /** Base-1000 bit formatting. 基数 1000 对应单位的 bit */
    val BIT = Units("bit", Base1000(BIT_NAMES, 0))
    val KILOBIT = Units("Kb", Base1000(BIT_NAMES, 1))
    val MEGABIT = Units("Mb", Base1000(BIT_NAMES, 2))
    val GIGABIT = Units("Gb", Base1000(BIT_NAMES, 3))
    val TERABIT = Units("Tb", Base1000(BIT_NAMES, 4))
    val PETABIT = Units("Pb", Base1000(BIT_NAMES, 5))

    /** Base-1024 byte formatting. 基数 1024 对应单位的 byte */
    val BYTE = Units("B", Base2(BYTE_NAMES, 0))
    val KILOBYTE = Units("KB", Base2(BYTE_NAMES, 1))
    val MEGABYTE = Units("MB", Base2(BYTE_NAMES, 2))
    val GIGABYTE = Units("GB", Base2(BYTE_NAMES, 3))
    val TERABYTE = Units("TB", Base2(BYTE_NAMES, 4))
    val PETABYTE = Units("PB", Base2(BYTE_NAMES, 5))

    /** Base-1000 clock-rate formatting. */
    val HERTZ = Units("Hz", Frequency(FREQUENCY_NAMES, 0))
    val KHZ = Units("KHz", Frequency(FREQUENCY_NAMES, 1))
    val MHZ = Units("MHz", Frequency(FREQUENCY_NAMES, 2))
    val GIGAHERTZ = Units("GHz", Frequency(FREQUENCY_NAMES, 3))
    val TERAHERTZ = Units("THz", Frequency(FREQUENCY_NAMES, 4))
    val PETAHERTZ = Units("PHz", Frequency(FREQUENCY_NAMES, 5))

    /** Time durations. */
    val NANOSECOND = Units("ns", Base1000(TIME_NAMES, 0))
    val MICROSECOND = Units("µs", Base1000(TIME_NAMES, 1))
    val MILLISECOND = Units("ms", Base1000(TIME_NAMES, 2))
    val SECOND = Units("s", Base1000(TIME_NAMES, 3))
    val MINUTE = Units("min", FixedUnit(" min"))
    val HOUR = Units("h", FixedUnit(" h"))

    /** Raw count formatting. */
    val VERTEX =
      Units(
        "Vertex",
        Base1000(arrayOf(" Vertex", " K Vertex", " M Vertex", " G Vertex"), 0),
      )
    /**
     * These suffixes carry their own leading space, unlike the byte or time tables. So 1500 gives
     * "1.500 K Pixel", while 1500 on NANOSECOND gives "1.500µs".
     */
    val PIXEL =
      Units(
        "Pixel",
        Base1000(arrayOf(" Pixel", " K Pixel", " M Pixel", " G Pixel"), 0),
      )
    val TRIANGLE =
      Units(
        "Triangle",
        Base1000(arrayOf(" Triangle", " K Triangle", " M Triangle", " G Triangle"), 0),
      )
    val PRIMITIVE =
      Units(
        "Primitive",
        Base1000(arrayOf(" Primitive", " K Primitive", " M Primitive", " G Primitive"), 0),
      )
    val FRAGMENT =
      Units(
        "Fragment",
        Base1000(arrayOf(" Fragment", " K Fragment", " M Fragment", " G Fragment"), 0),
      )
    val INSTRUCTION =
      Units(
        "Instruction",
        Base1000(arrayOf(" Instruction", " K Instruction", " M Instruction", " G Instruction"), 0),
      )

    /** Power formatting. */
    val MILLIWATT = Units("mW", Base1000(POWER_NAMES, 0))
    val WATT = Units("W", Base1000(POWER_NAMES, 1))
    val KILOWATT = Units("kW", Base1000(POWER_NAMES, 2))
    val JOULE = Units("J", FixedUnit(" J"))
    val VOLT = Units("V", FixedUnit(" V"))
    val AMPERE = Units("A", FixedUnit(" A"))

    /** Temperature. */
    val CELSIUS = Units("°C", FixedUnit("°C"))
    val FAHRENHEIT = Units("°F", FixedUnit("°F"))
    val KELVIN = Units("K", FixedUnit(" K"))

    // 数字编号到单位的映射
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
     * Names are matched exactly, including case, so only the spellings listed here resolve. An
     * unlisted variant such as "gb" is dropped by parseUnits.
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
        "°C" to CELSIUS,
        "%" to PERCENT,
        "pct" to PERCENT,
        "percent" to PERCENT,
        "fps" to FPS,
        "ns" to NANOSECOND,
        "us" to MICROSECOND,
        "µs" to MICROSECOND,
        "ms" to MILLISECOND,
        "s" to SECOND,
        "sec" to SECOND,
        "mW" to MILLIWATT,
        "W" to WATT,
        "V" to VOLT,
        "A" to AMPERE,
        "J" to JOULE,
      )

    fun numBytesToString(value: Long): String = BYTE.format(value)

    /**
     * Divides by 1024*1024, so 1048576 gives 1.0 and 1000000 gives about 0.954.
     */
    fun bytesToMb(value: Long): Double = value / BYTES_PER_MB

    /**
     * With no unit text, the counter's type and raw type decide the unit. Otherwise the string is
     * parsed as a numerator with an optional denominator; for example, "bytes/s" becomes BYTE over
     * SECOND, named "B/s".
     */
    fun unitFromString(unitStr: String, type: CounterInfo.Type, rawType: String = ""): Units {
      val unit = unitStr.trim()
      if (unit.isEmpty()) {
        return when {
          type == CounterInfo.Type.Energy -> ENERGY
          // The order of these checks matters. "throttle" is tested before the thermal prefix, so
          // "thermal_throttle" stays unitless. The cpu_ frequency case comes before the generic
          // frequency case, so it yields KHZ rather than HERTZ.
          rawType.contains("throttle") -> NONE
          rawType.startsWith("thermal_") || rawType.contains("temperature") -> CELSIUS
          rawType.startsWith("cpu_") && rawType.contains("frequency") -> KHZ
          rawType.contains("frequency") -> HERTZ
          else -> NONE
        }
      }

      // Only the first slash splits the string. With "a/b/c" the denominator text is "b/c", which
      // parseUnits cannot look up and therefore discards.
      val parts = unit.split('/', limit = 2)
      val numerStr = parts[0]
      val denomStr = parts.getOrNull(1) ?: ""
      return combined(parseUnits(numerStr), parseUnits(denomStr))
    }

    private fun parseUnits(units: String): Array<Units> {
      return when {
        units.isEmpty() -> emptyArray()
        else ->
          units.split(":").map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull {
            // Each token is tried first as a numeric code (for example, "9" gives MEGABYTE) and
            // then as a name. A token matching neither is dropped silently, so a string with only
            // unknown tokens ends up as NONE.
            UNITS[it.toIntOrNull()] ?: UNITS_BY_NAME[it]
          }.toTypedArray()
      }
    }

    /**
     * When each side has a single unit, the public combined() is used and the scaling formatter is
     * kept. Two or more parts on either side produce a DEFAULT-formatted unit: "B:s/ms" is named
     * "B⋅s/ms", and its values print as grouped numbers without rescaling.
     */
    private fun combined(numer: Array<Units>, denom: Array<Units>): Units {
      return when {
        numer.isEmpty() && denom.isEmpty() -> NONE
        // An empty numerator with one denominator yields a "per" unit, so "/s" gives "per s".
        numer.isEmpty() && denom.size == 1 -> combined(NONE, denom[0])
        numer.size == 1 && denom.isEmpty() -> numer[0]
        numer.size == 1 && denom.size == 1 -> combined(numer[0], denom[0])
        else -> {
          // Parts with an empty name, such as NONE from code 0, are left out of the joined name.
          val n =
            numer.filter { it.name.isNotEmpty() }.joinToString("⋅") { it.name }
          val d =
            denom.filter { it.name.isNotEmpty() }.joinToString("⋅") { it.name }
          val combinedNumer = if (n.isEmpty()) NONE else Units(n, DEFAULT)
          val combinedDenom = if (d.isEmpty()) NONE else Units(d, DEFAULT)
          Units(
            when {
              n.isEmpty() -> "per $d"
              d.isEmpty() -> n
              else -> "$n/$d"
            },
            DEFAULT,
            combinedNumer,
            combinedDenom,
          )
        }
      }
    }

    /**
     * A denominator alone gives "per X" with DEFAULT formatting. With both sides present,
     * CombinedFormatter lets the numerator scale the value, so BYTE over SECOND formats 2048 as
     * "2.000KB/s".
     */
    fun combined(numer: Units, denom: Units): Units {
      return when {
        numer == NONE && denom == NONE -> NONE
        numer == NONE -> Units("per ${denom.name}", DEFAULT, NONE, denom)
        denom == NONE -> numer
        else ->
          Units("${numer.name}/${denom.name}", CombinedFormatter(numer, denom), numer, denom)
      }
    }
  }

  /**
   * A formatter that knows how to format values. 一个将值转换成显示字符串的格式化类
   *
   * 所有子类都只有一个公开的方法，将值转换成含有单位的字符串
   */
  interface Formatter {
    fun format(value: Long): String
    fun format(value: Double): String

    /*
     * 使用 Locale.US 的千分位分隔格式化数值
     */
    object DEFAULT : Formatter {
      /**
       * Under Locale.US, %,d groups thousands, so 1234567 gives "1,234,567". %,g prints six
       * significant digits, so 0.5 gives "0.500000".
       */
      override fun format(value: Long): String = String.format(Locale.US, "%,d", value)
      override fun format(value: Double): String = String.format(Locale.US, "%,g", value)
    }

    /**
     * 值 + 固定的单位字符窜
     *
     * @param name 单位字符窜
     */
    open class FixedUnit(private val name: String) : Formatter {
      /**
       * No scaling happens, and the suffix is appended exactly as given. For example, 25 on
       * CELSIUS gives "25°C", while FPS adds its own leading space.
       */
      override fun format(value: Double): String = DEFAULT.format(value) + name
      override fun format(value: Long): String = DEFAULT.format(value) + name
    }

    /**
     * 格式化成百分比，百分比超过某个值之后保留两位小数
     */
    class Percent : FixedUnit(name = "%") {
      companion object {
        // 百分比大于 0.05 则保留两位小数
        private const val CUT_OFF = 0.05
      }

      /**
       * Only the Double path is customised. Long values, including zero and magnitudes rounded by
       * Units.format, use the inherited form such as "0%".
       */
      override fun format(value: Double): String =
        when {
          value == 100.0 -> super.format(100L)
          // Below 0.05, six significant digits are kept instead of rounding to "0.00%", so 0.01
          // gives "0.0100000%". From 0.05 up, two decimals are shown, so 12.5 gives "12.50%".
          value < CUT_OFF -> String.format(Locale.US, "%,g%%", value)
          else -> String.format(Locale.US, "%,.2f%%", value)
        }
    }
    /**
     * 一个基数的数值 + 单位字符窜
     *
     * @param names 单位字符串数组，例如 Byte 对应 {"B", "KB","MB","GB","TB","PB"}
     * @param offset 单位字符串数组的起始下标，例如 KB 对应 1
     * @param base 基数，Byte 对应 1024，Bit 对应 1000
     * @param threshold 切换单位的分隔值。
     * @param precision 值的最高精度，小数点后保留的数字位数。
     * @param keepZeroes 数值为整数时是否仍保留小数位
     * @param useCommas 整数位是否使用千分位分隔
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
      override fun format(value: Long): String = format(value.toDouble())
      override fun format(value: Double): String {
        var v = value
        var unit = offset
        // Values below threshold*base, or values already at the last suffix, are printed unscaled:
        // integers with %d, others with %g. For example, 1000 on BYTE gives "1000B", because 1000
        // < 1.5*1024.
        if (v < threshold * base || unit == names.size - 1) {
          // Grouping is added only at the last suffix, for a value that would otherwise have been
          // scaled. For example, 5000 on PETABYTE gives "5,000PB".
          val commas = if (useCommas && unit == names.size - 1 &&
            v >= threshold * base) POINT else EMPTY

          return if (v == v.toLong().toDouble()) {
            String.format(Locale.US, "%${commas}d%s", v.toLong(), names[unit])
          } else {
            String.format(Locale.US, "%${commas}g%s", v, names[unit])
          }
        }
        // Divides by the base until the value drops below threshold*base or the last suffix is
        // reached. For example, 3000000 on BYTE becomes 2929.69 KB and then 2.861 MB.
        while (unit < names.size - 1 && v >= threshold * base) {
          v /= base
          unit++
        }
        val comma = if (useCommas) POINT else EMPTY

        val formatString = "%${comma}.${precision}f%s"
        val formatSuffix = names[unit]
        return when {
          // Frequency path: whole results drop their decimals, so 2000000 on HERTZ gives "2MHz",
          // while 1500 gives "1.50KHz".
          !this.keepZeroes && v == v.toLong().toDouble() ->
            String.format(Locale.US, "%${comma}d%s", v.toLong(), formatSuffix)
          v > MAX_DOUBLE_AS_LONG ->
            String.format(Locale.US, "%${comma}g%s", v, formatSuffix)
          else -> {
            val major = v.toLong()
            // Should truncate instead of round.
            val minor = (1000 * (v - major)).toInt()
            val commaUnit = if (unit == names.size - 1) comma else EMPTY
            // Only base-1024 formatters use this truncating whole.fraction form. Base-1000
            // formatters use %.3f, so 2500000 on NANOSECOND gives "2.500ms".
            val keepZeros = keepZeroes && base == 1024
            if (keepZeros) {
              String.format(Locale.US, "%${commaUnit}d.%03d%s", major, minor, formatSuffix)
            } else {
              String.format(Locale.US, formatString, v, names[unit])
            }
          }
        }
      }

      companion object {
        private const val POINT = ","
        private const val EMPTY = ""
      }
    }

    /**
     * A threshold of 1.5 means a value moves to the next unit only at 1.5 of it. So 1536 is the
     * first byte count shown as KB, giving "1.500KB".
     */
    class Base2(names: Array<String>, offset: Int) :
      Base(names, offset, 1024, threshold = 1.5, precision = 3)

    class Base1000(names: Array<String>, offset: Int) :
      Base(names, offset, 1000, threshold = 1.5, precision = 3)

    /**
     * Switches unit at exactly 1000, prints two rounded decimals without grouping, and omits the
     * decimals for whole values.
     */
    class Frequency(names: Array<String>, offset: Int) :
      Base(names, offset, 1000, threshold = 1.0, precision = 2, keepZeroes = false, useCommas = false)
  }


  // This formatter is built only by combined(Units, Units). The sign is already stripped by the
  // outer Units.format, and numer.format does the scaling before the denominator name is appended.
  private class CombinedFormatter(private val numer: Units, private val denom: Units) : Formatter {
    /**
     * The value is formatted by the numerator and joined with "/" to the denominator's name.
     */
    override fun format(value: Long): String = numer.format(value) + "/" + denom.name

    override fun format(value: Double): String = numer.format(value) + "/" + denom.name
  }
}
