/*
 * Transition whose execute never touches the state holder and always returns false; it carries
 * only the base class's trigger and guard.
 */
package com.b.a.a.transitions;

import com.github.oxo42.stateless4j.OutVar;
import com.github.oxo42.stateless4j.delegates.FuncBoolean;

public class IgnoreTransition<TState, TTrigger> extends Transition<TState, TTrigger>
{
  public IgnoreTransition(TTrigger trigger, FuncBoolean guard)
  {
    super(trigger, guard);
  }

  @Override
  public boolean execute(TState source, Object[] args, OutVar<TState> stateHolder)
  {
    return false;
  }
}
