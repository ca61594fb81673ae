/*
 * Base for guarded transitions: it stores a trigger and a guard, calls the guard on demand, and
 * leaves to subclasses how execute fills the holder and what it returns.
 */
package com.b.a.a.transitions;

import com.github.oxo42.stateless4j.OutVar;
import com.github.oxo42.stateless4j.delegates.FuncBoolean;

public abstract class Transition<TState, TTrigger>
{
  private final FuncBoolean guard;
  private final TTrigger trigger;

  protected Transition(TTrigger trigger, FuncBoolean guard)
  {
    this.trigger = trigger;
    this.guard = guard;
  }

  public boolean checkGuard()
  {
    return this.guard.call();
  }

  public abstract boolean execute(TState source, Object[] args, OutVar<TState> stateHolder);

  public TTrigger getTrigger()
  {
    return this.trigger;
  }
}
