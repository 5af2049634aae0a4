package geometry

import androidx.compose.ui.unit.IntOffset

object Offsets {
    fun pack(x: Int, y: Int) = IntOffset(x, y)
}
