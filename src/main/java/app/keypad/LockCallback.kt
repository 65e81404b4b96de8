/*
 * Declares the two events that the lock views report to their host screen.
 */
package app.keypad

/**
 * What the PIN pad and the pattern layout report to the screen that shows them.
 */
interface LockCallback {
    fun onUnlocked()

    fun onForgotPin()
}
