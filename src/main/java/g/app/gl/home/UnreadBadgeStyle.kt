package g.app.gl.home

object UnreadBadgeStyle {
    /**
     * The unread badge is a circle a quarter as wide as the icon it sits on.
     */
    @JvmStatic
    fun scaleBadgeRadius(iconHeight: Int): Int = iconHeight / 8
}
