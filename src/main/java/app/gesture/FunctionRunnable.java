package app.gesture;

import e.q.c.i;

/**
 * Wraps the given action as a Runnable so a Handler can run it.
 */
final class FunctionRunnable implements Runnable {
    private final e.q.b.a_2 action;

    FunctionRunnable(e.q.b.a_2 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        i.d(action.invoke(), "invoke(...)");
    }
}
