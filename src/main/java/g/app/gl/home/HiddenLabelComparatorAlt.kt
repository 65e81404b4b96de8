package g.app.gl.home

object HiddenLabelComparatorAlt : Comparator<FolderItem> {

    override fun compare(ai: FolderItem, ai2: FolderItem): Int {

        return ai.label!!.compareTo(ai2.label!!, true)

    }

}
