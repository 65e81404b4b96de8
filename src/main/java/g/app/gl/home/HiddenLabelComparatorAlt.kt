package g.app.gl.home

object HiddenLabelComparatorAlt : Comparator<AppItem> {

    override fun compare(ai: AppItem, ai2: AppItem): Int {

        return ai.label!!.compareTo(ai2.label!!, true)

    }

}
