/*
 * Forwards each pattern the lock view detects, in its string form, to a PatternLockLayout: it
 * first stores the string as the input and then asks for a check.
 */
package app.keypad

import g.app.gl.al.pattern.MaterialLockView

/**
 * Hands each finished pattern of the lock view to its PatternLockLayout, which checks it against
 * the stored password.
 */
class PatternLockListener(private val layout: PatternLockLayout) : MaterialLockView.OnPatternListener() {

    override fun onPatternDetected(pattern: MutableList<MaterialLockView.Cell>, s: String) {
        layout.setInputPassword(s)
        layout.checkPattern()
    }
}
