/*
 * Transition that, on execute, writes its fixed target state into the caller's holder and returns
 * true; the trigger and guard are kept by the base class.
 */
package com.b.a.a.actions;

import com.github.oxo42.stateless4j.OutVar;
import com.github.oxo42.stateless4j.delegates.FuncBoolean;
import com.b.a.a.transitions.Transition;

public class SetStateTransition<TState, TTrigger> extends Transition<TState, TTrigger>
{
  private final TState targetState;

  public SetStateTransition(TTrigger trigger, TState targetState, FuncBoolean guard)
  {
    super(trigger, guard);
    this.targetState = targetState;
  }

  @Override
  public boolean execute(TState source, Object[] args, OutVar<TState> stateHolder)
  {
    stateHolder.set(this.targetState);
    return true;
  }
}
