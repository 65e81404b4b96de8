package g.app.gl.home

object LabelComparator : Comparator<AppItem> {
    override fun compare(p1: AppItem, p2: AppItem): Int {
        // Case-insensitive; a null label on either item throws.
        return p1.label!!.compareTo(p2.label!!, true)
    }
}
