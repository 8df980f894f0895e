/*
 * Colour and size constants for the dark translucent look, plus two helpers: a glass panel
 * modifier and white-on-dark outlined text field colours.
 */
package com.example.chessapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

val AppBackground = Color(0xFF0F1A2A)
val PanelFill = Color(0xFF22324A)
val PanelBorder = Color(0x66FFFFFF)
/**
 * Also fills avatar circles that have no usable image.
 */
val Accent = Color(0xFF3D7BD9)
val UiCornerRadius = 16.dp

/** A translucent panel clipped to [shape]; callers add their own border and padding. */
fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(PanelFill.copy(alpha = 0.85f), shape)

/**
 * White text and a white focused border; the unfocused border reuses PanelBorder to match the
 * glass cards.
 */
@Composable
fun whiteOutlinedTextFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    focusedBorderColor = Color.White,
    unfocusedBorderColor = PanelBorder,
)
