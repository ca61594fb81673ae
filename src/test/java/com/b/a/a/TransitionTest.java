/*
 * Tests the transition classes against stateless4j's OutVar holder. A SetStateTransition writes
 * its destination into the holder and returns true, while an IgnoreTransition leaves the holder as
 * it was and returns false. A guard that returns false blocks a transition, and ArgumentValidator
 * checks the argument array against the types it declares.
 */
package com.b.a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.b.a.a.actions.SetStateTransition;
import com.b.a.a.transitions.ArgumentValidator;
import com.b.a.a.transitions.IgnoreTransition;
import com.b.a.a.transitions.Transition;
import com.github.oxo42.stateless4j.OutVar;

import org.junit.Test;

public class TransitionTest {

    @Test
    public void setStateTransitionMovesTheHolderAndIgnoreLeavesIt() {
        OutVar<String> holder = new OutVar<>();
        holder.set("idle");
        Transition<String, String> ring = new SetStateTransition<>("press", "ringing", () -> true);
        Transition<String, String> ignore = new IgnoreTransition<>("press", () -> true);

        assertTrue(ring.checkGuard());
        // Returns true here as the holder moves from idle to ringing.
        assertTrue(ring.execute(holder.get(), new Object[0], holder));
        assertEquals("ringing", holder.get());
        assertEquals("press", ring.getTrigger());

        assertFalse(ignore.execute(holder.get(), new Object[0], holder));
        assertEquals("ringing", holder.get());
    }

    @Test
    public void guardThatSaysNoBlocksTheTransition() {
        assertFalse(new SetStateTransition<>("press", "ringing", () -> false).checkGuard());
    }

    @Test
    public void argumentChecksRefuseNullAndSurplusArguments() {
        // With no declared argument types, only an empty array passes: null throws
        // NullPointerException and one surplus argument throws IllegalStateException.
        ArgumentValidator<String, String> validator = new ArgumentValidator<String, String>() { };
        validator.validateArgs(new Object[0]);
        assertThrows(NullPointerException.class, () -> validator.validateArgs(null));
        assertThrows(IllegalStateException.class, () -> validator.validateArgs(new Object[] {"x"}));

        // One declared String type makes a single argument required, so an empty array is refused
        // as well.
        ArgumentValidator<String, String> oneName = new ArgumentValidator<String, String>(String.class) { };
        oneName.validateArgs(new Object[] {"x"});
        assertThrows(IllegalStateException.class, () -> oneName.validateArgs(new Object[0]));
    }
}
