/*
 * Paints an opaque three-colour sweep gradient around the centre of the drawn area, rotated by a
 * fraction of a full turn. Two public Brush factories pick a fixed colour list and pass it, with
 * the turn amount, to a private ShaderBrush. When Compose asks that brush for a shader at a given
 * size, it feeds the size, angle and colours as uniforms into a Skia runtime effect compiled once
 * at file level. It then wraps the result as a Compose shader.
 */
package com.android.studio.ml.bot.ui.compose.shaders

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import kotlin.math.PI
import org.jetbrains.skia.RuntimeShaderBuilder
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.asComposeShader

private class RotatingSweepShaderBrush(private val colors: List<Color>, private val rotationAmount: Float) :
    ShaderBrush() {
    /**
     * One builder per brush; every createShader call overwrites all five uniforms before making a
     * shader.
     */
    private val shaderBuilder = RuntimeShaderBuilder(ROTATING_SWEEP_GRADIENT_EFFECT)

    override fun createShader(size: Size): Shader {
        shaderBuilder.uniform("iResolution", size.width, size.height)
        // Turns become radians, so 0.5 gives about 3.1416. The shader divides by 2π again, which
        // shifts the colour position by half the circle.
        shaderBuilder.uniform("iTime", rotationAmount * 2f * PI.toFloat())
        // Only the first three colours are read, and fewer than three throws; alpha is dropped
        // because the shader always returns alpha 1.
        shaderBuilder.uniform("iColor1", colors[0].red, colors[0].green, colors[0].blue)
        shaderBuilder.uniform("iColor2", colors[1].red, colors[1].green, colors[1].blue)
        shaderBuilder.uniform("iColor3", colors[2].red, colors[2].green, colors[2].blue)
        return shaderBuilder.makeShader().asComposeShader()
    }
}

/** A sweep gradient around the centre through three colours, turned by iTime (radians). */
private val ROTATING_SWEEP_GRADIENT_EFFECT =
    org.jetbrains.skia.RuntimeEffect.makeForShader(
        """
        uniform float2 iResolution;
        uniform float iTime;
        uniform float3 iColor1;
        uniform float3 iColor2;
        uniform float3 iColor3;

        half4 main(float2 fragCoord) {
          float2 p = fragCoord - iResolution * 0.5;
          float a = fract((atan(p.y, p.x) + iTime) / 6.2831853);
          float3 c = a < 1.0 / 3.0 ? mix(iColor1, iColor2, a * 3.0)
            : (a < 2.0 / 3.0 ? mix(iColor2, iColor3, a * 3.0 - 1.0) : mix(iColor3, iColor1, a * 3.0 - 2.0));
          return half4(half3(c), 1.0);
        }
        """.trimIndent()
    )

/**
 * thinkGradientSweep chooses between these two lists by isDark.
 */
private val darkThinkColors = listOf(Color(0xFF35538F), Color(0xFF583D7A), Color(0xFF2E436E))
private val lightThinkColors = listOf(Color(0xFFA0BDF8), Color(0xFFBFA1F8), Color(0xFF88ADF7))

/** The "thinking" border gradient, turned by [rotationAmount] turns. */
fun androidx.compose.ui.graphics.Brush.Companion.thinkGradientSweep(isDark: Boolean, rotationAmount: Float): androidx.compose.ui.graphics.Brush =
    RotatingSweepShaderBrush(if (isDark) darkThinkColors else lightThinkColors, rotationAmount)

/**
 * Used for both themes, unlike the think colours.
 */
private val geminiColors = listOf(Color(0xFF4285F4), Color(0xFF9B72CB), Color(0xFFD96570))

/** The Gemini border gradient (blue, purple, rose), turned by [rotationAmount] turns. */
fun androidx.compose.ui.graphics.Brush.Companion.geminiGradientSweep(rotationAmount: Float): androidx.compose.ui.graphics.Brush =
    RotatingSweepShaderBrush(geminiColors, rotationAmount)
