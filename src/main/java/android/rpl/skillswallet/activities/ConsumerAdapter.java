/*
 * Adapts a Kotlin Function1 to an RxJava Consumer so it can be passed wherever RxJava expects a
 * callback.
 */
package android.rpl.skillswallet.activities;

import io.reactivex.functions.Consumer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards each value passed to accept to the wrapped Function1.
 */
final class ConsumerAdapter implements Consumer {
    private final Function1 function;

    ConsumerAdapter(Function1 function) {
        this.function = function;
    }

    @Override
    public final void accept(Object value) {
        // The function's result is discarded; checkNotNullExpressionValue only makes a null return
        // fail with an exception.
        Intrinsics.checkNotNullExpressionValue(this.function.invoke(value), "invoke(...)");
    }
}
