/*
 * Builds the app's bottom-tab icons as stroke-only vector drawings on a 24-unit grid. The
 * role-based lookup in tab returns one of two fixed four-icon sets. Each icon is made once when
 * the object is first used and then shared. Because nothing is filled, every closed subpath shows
 * only as an outline.
 */
package kg.sn.mobile.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

object NavIcons {
    /**
     * A customer gets catalog, basket, orders and profile. Every other role gets chart, team, bell
     * and settings. The index must be 0 to 3, or the list lookup throws IndexOutOfBoundsException.
     */
    fun tab(role: AppRole, index: Int): ImageVector =
        (if (role == AppRole.CUSTOMER) listOf(catalog, basket, orders, profile)
        else listOf(chart, team, bell, settings))[index]

    /**
     * Four 7-unit squares in a 2×2 grid, with a 4-unit gap between 10 and 14 on each axis.
     */
    private val catalog = icon("Catalog") {
        moveTo(3f, 3f); lineTo(10f, 3f); lineTo(10f, 10f); lineTo(3f, 10f); close()
        moveTo(14f, 3f); lineTo(21f, 3f); lineTo(21f, 10f); lineTo(14f, 10f); close()
        moveTo(3f, 14f); lineTo(10f, 14f); lineTo(10f, 21f); lineTo(3f, 21f); close()
        moveTo(14f, 14f); lineTo(21f, 14f); lineTo(21f, 21f); lineTo(14f, 21f); close()
    }

    private val basket = icon("Basket") {
        // The basket body is a trapezoid, 18 units wide at y=8 and narrowing to 12 units at y=21.
        moveTo(3f, 8f); lineTo(21f, 8f); lineTo(18f, 21f); lineTo(6f, 21f); close()
        // These are open handle strokes from the rim up to the top, then two vertical slats inside
        // the body.
        moveTo(7f, 9f); lineTo(10f, 3f); moveTo(17f, 9f); lineTo(14f, 3f)
        moveTo(10f, 12f); lineTo(10f, 17f); moveTo(14f, 12f); lineTo(14f, 17f)
    }

    private val orders = icon("Orders") {
        moveTo(5f, 3f); lineTo(19f, 3f); lineTo(19f, 21f); lineTo(5f, 21f); close()
        moveTo(8f, 8f); lineTo(16f, 8f); moveTo(8f, 12f); lineTo(16f, 12f); moveTo(8f, 16f); lineTo(13f, 16f)
    }

    private val profile = icon("Profile") {
        // The head is a circle made of two cubic halves around (12,7). The control offset of 5.5
        // puts each curve's midpoint at 7 ± 0.75·5.5, about 4.1 units out, so it is nearly round.
        moveTo(16f, 7f); curveTo(16f, 12.5f, 8f, 12.5f, 8f, 7f); curveTo(8f, 1.5f, 16f, 1.5f, 16f, 7f); close()
        // The shoulders are an open arc, with no close(), so its ends stay unjoined.
        moveTo(4f, 21f); curveTo(4f, 12f, 20f, 12f, 20f, 21f)
    }

    private val chart = icon("Reports") {
        moveTo(3f, 3f); lineTo(3f, 21f); lineTo(22f, 21f)
        moveTo(7f, 16f); lineTo(11f, 10f); lineTo(15f, 13f); lineTo(21f, 5f)
    }

    // Команда: два силуэта.
    private val team = icon("Team") {
        moveTo(13f, 7f); curveTo(13f, 12f, 6f, 12f, 6f, 7f); curveTo(6f, 2f, 13f, 2f, 13f, 7f); close()
        // This open arc is a partial second head behind the first, and the path at 50 gives that
        // figure a partial shoulder.
        moveTo(16f, 4f); curveTo(22f, 4f, 22f, 11f, 16f, 11f)
        moveTo(2f, 21f); curveTo(2f, 13f, 17f, 13f, 17f, 21f)
        moveTo(18f, 15f); curveTo(22f, 15f, 23f, 18f, 23f, 21f)
    }

    private val bell = icon("Notifications") {
        moveTo(4f, 17f); curveTo(7f, 15f, 6f, 11f, 6f, 9f); curveTo(6f, 1f, 18f, 1f, 18f, 9f)
        // The final lineTo closes the bell's rim across y=17 before the clapper arc below.
        curveTo(18f, 11f, 17f, 15f, 20f, 17f); lineTo(4f, 17f); close()
        moveTo(9f, 21f); curveTo(10f, 23f, 14f, 23f, 15f, 21f)
    }

    private val settings = icon("Settings") {
        // A 14-point gear outline, with the inner circle at 63 having radius 4 around (12,12).
        moveTo(9f, 3f); lineTo(15f, 3f); lineTo(16f, 6f); lineTo(20f, 7f); lineTo(22f, 12f)
        lineTo(20f, 17f); lineTo(16f, 18f); lineTo(15f, 21f); lineTo(9f, 21f); lineTo(8f, 18f)
        lineTo(4f, 17f); lineTo(2f, 12f); lineTo(4f, 7f); lineTo(8f, 6f); close()
        moveTo(16f, 12f); curveTo(16f, 17.5f, 8f, 17.5f, 8f, 12f); curveTo(8f, 6.5f, 16f, 6.5f, 16f, 12f); close()
    }

    // Контур 24dp, линия 1.8, скруглённые концы и стыки.
    private fun icon(name: String, block: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(
            pathData = PathBuilder().apply(block).nodes,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ).build()
}
