/*
 * Adapts a Kotlin no-argument function to a Runnable; each run invokes it and throws if it returns
 * null.
 */
package app.gesture;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class FunctionRunnable implements Runnable {
    private final Function0 action;

    FunctionRunnable(Function0 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        Intrinsics.checkNotNullExpressionValue(action.invoke(), "invoke(...)");
    }
}
