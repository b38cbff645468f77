package android.rpl.skillswallet.activities;

import d.a.h.d_2;

import e.k.b.a_2;
import e.k.c.g_2;

/**
 * Forwards each value passed to a to the wrapped a_2.
 */
final class ConsumerAdapter implements d_2 {
    private final a_2 function;

    ConsumerAdapter(a_2 function) {
        this.function = function;
    }

    @Override
    public final void a(Object p0) {
        g_2.b(this.function.b(p0), "invoke(...)");
    }
}
