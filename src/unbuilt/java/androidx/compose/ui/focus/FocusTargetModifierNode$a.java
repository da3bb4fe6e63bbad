package androidx.compose.ui.focus;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

final class FocusTargetModifierNode$a extends Lambda implements Function0 {
    final Ref.ObjectRef val$b;
    final FocusTargetModifierNode val$c;

    /**
     * Captures the ref that e0 reads after the call, and the node whose a0 fills it.
     */
    FocusTargetModifierNode$a(Ref.ObjectRef focusProperties, FocusTargetModifierNode node) {
        super(0);
        val$b = focusProperties;
        val$c = node;
    }

    public final void a() {
        // Overwrites the ref on every run, so only the last run's properties remain.
        val$b.element = val$c.a0();
    }

    @Override
    public Object invoke() {
        a();
        return Unit.INSTANCE;
    }
}
