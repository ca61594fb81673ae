package com.b.a.a.transitions;

import com.statemachine.lib.core.StateHolder;
import com.statemachine.lib.core.callbacks.Guard;

/**
 * Base for transitions keyed by a trigger and gated by a guard that must be non-null when checked.
 */
public abstract class Transition<TState, TTrigger>
{
  private final Guard guard;
  private final TTrigger trigger;

  protected Transition(TTrigger trigger, Guard guard)
  {
    this.trigger = trigger;
    this.guard = guard;
  }

  public boolean checkGuard()
  {
    return this.guard.evaluate();
  }

  /**
   * Returns true when the transition changed state; subclasses may write the new state to the
   * holder.
   */
  public abstract boolean execute(TState source, Object[] args, StateHolder<TState> stateHolder);

  public TTrigger getTrigger()
  {
    return this.trigger;
  }
}
