package android.rpl.skillswallet.services;

import io.reactivex.functions.Consumer;

import kotlin.jvm.functions.Function1;

/**
 * Adapts a single-argument function object to the consumer interface.
 */
final class ConsumerAdapter implements Consumer {

    private final Function1 function;

    ConsumerAdapter(Function1 function) {
        this.function = function;
    }

    @Override
    public final void accept(Object value) {
        // Whatever the function returns is dropped; only its side effects matter.
        function.invoke(value);
    }
}
