package g.app.gl.home

/**
 * Helping class 'Collections' sorting apps by label for hidden view screen
 */
object HiddenLabelSorter : Comparator<FolderItem> {

    override fun compare(ai: FolderItem, ai2: FolderItem): Int {

        return ai.label!!.compareTo(ai2.label!!, true)

    }

}
