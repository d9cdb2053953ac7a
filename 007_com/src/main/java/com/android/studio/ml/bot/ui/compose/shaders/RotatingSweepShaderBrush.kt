package com.android.studio.ml.bot.ui.compose.shaders

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import kotlin.math.PI
import org.jetbrains.skia.RuntimeShaderBuilder
import org.jetbrains.skia.Shader

private class RotatingSweepShaderBrush(private val colors: List<Color>, private val rotationAmount: Float) :
    ShaderBrush() {
    private val shaderBuilder = RuntimeShaderBuilder(ROTATING_SWEEP_GRADIENT_EFFECT)

    override fun createShader(size: Size): Shader {
        shaderBuilder.uniform("iResolution", size.width, size.height)
        // rotationAmount counts turns, so 0.5 gives iTime of about 3.14 radians.
        shaderBuilder.uniform("iTime", rotationAmount * 2f * PI.toFloat())
        // colors needs at least three entries, or indexing throws; only RGB is passed, so alpha is
        // dropped.
        shaderBuilder.uniform("iColor1", colors[0].red, colors[0].green, colors[0].blue)
        shaderBuilder.uniform("iColor2", colors[1].red, colors[1].green, colors[1].blue)
        shaderBuilder.uniform("iColor3", colors[2].red, colors[2].green, colors[2].blue)
        return shaderBuilder.makeShader()
    }
}
