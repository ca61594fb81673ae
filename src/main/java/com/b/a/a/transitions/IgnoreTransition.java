package com.b.a.a.transitions;

import com.statemachine.lib.core.StateHolder;
import com.statemachine.lib.core.callbacks.Guard;

public class IgnoreTransition<TState, TTrigger> extends Transition<TState, TTrigger>
{
  public IgnoreTransition(TTrigger trigger, Guard guard)
  {
    super(trigger, guard);
  }

  @Override
  public boolean execute(TState source, Object[] args, StateHolder<TState> stateHolder)
  {
    // Leaves the state holder untouched and reports that no transition happened.
    return false;
  }
}
