/*
 * Keeps a focus state for one modifier node, starting Inactive, and ties it to ancestor nodes and
 * the focus owner. a0 walks up the ancestors, layout node by layout node, letting each matching
 * P.f_2 write into a fresh g_2 until a kind 1024 node is met. f0 walks the same way and hands
 * matching P.a_2 nodes to the focus owner. p re-reads the properties through e0 and calls P.b_2.b
 * only if the state differs afterwards, and a singleton element creates the node.
 */
package androidx.compose.ui.focus;

import d0.C_2;
import d0.O_2;
import d0.T_2;
import d0.X_2;
import d0.Z_2;
import d0.a0_2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

public final class FocusTargetModifierNode extends M.g_2.c_2 implements Z_2, c0.h_2 {
    /**
     * Current state, read through c0 and d0 and written by g0 or by P when it leaves ActiveParent;
     * every new node starts Inactive.
     */
    private P.i_2 k = P.i_2.Inactive;

    @Override
    public void P() {
        P.h_2 state = c0();
        // Active and Captured both call the focus owner's m with true, and this path leaves k
        // unchanged.
        if (state == P.i_2.Active || state == P.i_2.Captured) {
            d0.i_2.i(this).getFocusOwner().m(true);
        } else if (state == P.i_2.ActiveParent) {
            // ActiveParent and Inactive both run the f0 walk first; only ActiveParent then resets
            // k, so after P an ActiveParent node reads as Inactive.
            f0();
            k = P.i_2.Inactive;
        } else if (state == P.i_2.Inactive) {
            f0();
        }
    }

    public final f_2 a0() {
        g_2 properties = new g_2();
        int mask = X_2.a(2048) | X_2.a(1024);
        if (!l().M()) {
            throw new IllegalStateException("Check failed.".toString());
        }
        // Walks up the ancestor nodes, layout node by layout node, until a node of kind 1024 is met.
        M.g_2.c_2 node = l().K();
        C_2 layoutNode = d0.i_2.h(this);
        while (layoutNode != null) {
            // A layout node whose chain reports none of the mask bits in E() is passed over
            // without visiting its nodes, and node is then taken from the next chain up.
            if ((layoutNode.g0().l().E() & mask) != 0) {
                for (; node != null; node = node.K()) {
                    if ((node.I() & mask) != 0) {
                        // The nearest matching kind 1024 node ends the walk: with a P.f_2 on the
                        // parent and a kind 1024 node above it, only the parent's z writes reach
                        // properties.
                        if ((X_2.a(1024) & node.I()) != 0) {
                            return properties;
                        }
                        // A matching node without kind 1024 must be a P.f_2, or the walk fails
                        // with IllegalStateException.
                        if (!(node instanceof P.f_2)) {
                            throw new IllegalStateException("Check failed.".toString());
                        }
                        ((P.f_2) node).z(properties);
                    }
                }
            }
            layoutNode = layoutNode.j0();
            if (layoutNode != null) {
                T_2 chain = layoutNode.g0();
                if (chain != null) {
                    node = chain.o();
                    continue;
                }
            }
            node = null;
        }
        return properties;
    }

    public final b0.c_2 b0() {
        return (b0.c_2) d(b0.d_2.a());
    }

    public final P.h_2 c0() {
        return k;
    }

    public final P.i_2 d0() {
        return k;
    }

    public final void e0() {
        P.h_2 state = c0();
        if (state == P.i_2.Active || state == P.i_2.Captured) {
            Ref.ObjectRef propertiesRef = new Ref.ObjectRef();
            a0_2.a(this, new FocusPropertiesReader(propertiesRef, this));
            Object element = propertiesRef.element;
            f_2 properties;
            if (element == null) {
                // If the reader never stored a value this throws, so properties is non-null below.
                Intrinsics.throwUninitializedPropertyAccessException("focusProperties");
                properties = null;
            } else {
                properties = (f_2) element;
            }
            // The focus owner's m(true) is called only when the gathered properties report l() as
            // false.
            if (!properties.l()) {
                d0.i_2.i(this).getFocusOwner().m(true);
            }
        } else if (state != P.i_2.ActiveParent) {
            P.i_2 active = P.i_2.Active;
        }
    }

    public final void f0() {
        int mask = X_2.a(4096) | X_2.a(1024);
        if (!l().M()) {
            throw new IllegalStateException("Check failed.".toString());
        }
        // Walks up the ancestor nodes, layout node by layout node, skipping nodes of kind 1024.
        M.g_2.c_2 node = l().K();
        C_2 layoutNode = d0.i_2.h(this);
        while (layoutNode != null) {
            if ((layoutNode.g0().l().E() & mask) != 0) {
                for (; node != null; node = node.K()) {
                    // Unlike a0, a kind 1024 node does not stop this walk; it is passed over and
                    // the walk goes on to the root, and any other matching node must be a P.a_2.
                    if ((node.I() & mask) != 0 && (X_2.a(1024) & node.I()) == 0) {
                        if (!(node instanceof P.a_2)) {
                            throw new IllegalStateException("Check failed.".toString());
                        }
                        d0.i_2.i(this).getFocusOwner().c((P.a_2) node);
                    }
                }
            }
            layoutNode = layoutNode.j0();
            if (layoutNode != null) {
                T_2 chain = layoutNode.g0();
                if (chain != null) {
                    node = chain.o();
                    continue;
                }
            }
            node = null;
        }
    }

    public final void g0(P.i_2 state) {
        this.k = state;
    }

    @Override
    public void p() {
        P.h_2 previousState = c0();
        e0();
        // areEqual compares the states from before and after e0, so P.b_2.b runs only on a change.
        if (!Intrinsics.areEqual(previousState, c0())) {
            P.b_2.b(this);
        }
    }

    static final class FocusPropertiesReader extends Lambda implements Function0 {
        final Ref.ObjectRef focusPropertiesRef;
        final FocusTargetModifierNode node;

        FocusPropertiesReader(Ref.ObjectRef focusProperties, FocusTargetModifierNode node) {
            super(0);
            focusPropertiesRef = focusProperties;
            this.node = node;
        }

        public final void read() {
            focusPropertiesRef.element = node.a0();
        }

        @Override
        public Object invoke() {
            read();
            return Unit.INSTANCE;
        }
    }

    public static final class FocusTargetModifierElement extends O_2 {
        /**
         * Single shared instance; equality is by identity and the hash is a fixed constant, which
         * agree for that one instance.
         */
        public static final FocusTargetModifierElement a = new FocusTargetModifierElement();

        @Override
        public M.g_2.c_2 d(M.g_2.c_2 node) {
            return g((FocusTargetModifierNode) node);
        }

        @Override
        public FocusTargetModifierNode a() {
            return new FocusTargetModifierNode();
        }

        public FocusTargetModifierNode g(FocusTargetModifierNode node) {
            return node;
        }

        private FocusTargetModifierElement() {
        }

        @Override
        public boolean equals(Object other) {
            return other == this;
        }

        @Override
        public int hashCode() {
            return 1739042953;
        }
    }
}
