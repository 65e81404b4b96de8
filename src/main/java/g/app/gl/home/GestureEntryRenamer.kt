/*
 * Renames gesture entries in the app's gesture file that carry the given name tag. It loads the
 * library, removes tagged app or shortcut entries, and re-adds every other tagged entry under its
 * text before the first " / ", then saves. Any exception silently ends the run.
 */
package g.app.gl.home

import android.content.Context
import android.gesture.GestureLibraries
import app.gl.database.DataDirectory

class GestureEntryRenamer(private val name: String, private val context: Context): Runnable{

    override fun run() {
        // Entries are matched by this bracketed form of the name, not by the bare name.
        val label = "[!na]" + name + "[!cln]"
        try {
            val library = GestureLibraries.fromFile(context.filesDir.toString() + DataDirectory.getPath())
            if (!library.load()) return
            val entries = library.gestureEntries
            // Iterates a copy, so removing and adding entries doesn't disturb the loop.
            val iter = ArrayList<String>(entries).iterator()
            var entry : String?
            while (iter.hasNext()) {
                entry = iter.next()
                if (entry.contains(label)) {
                    if (entry.contains("/OnApp?!/") || entry.contains("/OnShortcut?!")) {
                        library.removeEntry(entry)
                        continue
                    }
                    val gestures = library.getGestures(entry)
                    for (gesture in gestures) {
                        library.removeEntry(entry)
                        // For example, "Open mail / [!na]x[!cln]" becomes "Open mail".
                        val renamedEntry = entry.substring(0, entry.indexOf(" / "))
                        library.addGesture(renamedEntry, gesture)
                    }
                }
            }
            library.save()
        } catch (ignored: Exception){ }
    }

}
