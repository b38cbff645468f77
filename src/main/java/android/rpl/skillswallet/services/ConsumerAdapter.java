package android.rpl.skillswallet.services;

import d.a.h.d_2;

import e.k.b.a_2;

/**
 * Adapts a single-argument function object to the consumer interface.
 */
final class ConsumerAdapter implements d_2 {

    private final a_2 function;

    ConsumerAdapter(a_2 function) {
        this.function = function;
    }

    @Override
    public final void a(Object value) {
        // Whatever the function returns is dropped; only its side effects matter.
        function.b(value);
    }
}
