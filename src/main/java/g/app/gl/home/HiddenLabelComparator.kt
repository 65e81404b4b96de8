package g.app.gl.home

/**
 * Helping class 'Collections' sorting apps by label for hidden view screen
 */

internal object HiddenLabelComparator : Comparator<AppItem> {

    override fun compare(ai: AppItem, ai2: AppItem): Int {

        return ai.label!!.compareTo(ai2.label!!, true)

    }

}
