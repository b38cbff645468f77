package app.dialog;

import d.a.h.d_2;

import e.k.b.a_2;

/**
 * Adapts a_2 to d_2 by forwarding every a(obj) call to function.b(obj).
 */
final class FunctionConsumer implements d_2 {
    private final a_2 function;

    FunctionConsumer(a_2 function) {
        this.function = function;
    }

    @Override
    public final void a(Object obj) {
        this.function.b(obj);
    }
}
