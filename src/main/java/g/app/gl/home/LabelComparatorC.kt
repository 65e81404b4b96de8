/*
 * Orders folder items by label alphabetically, ignoring case; a null label fails.
 */
package g.app.gl.home

object LabelComparatorC : Comparator<FolderItem> {
    override fun compare(p1: FolderItem, p2: FolderItem): Int {
        return p1.label!!.compareTo(p2.label!!, true)
    }
}
