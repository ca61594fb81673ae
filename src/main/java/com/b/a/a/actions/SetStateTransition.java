package com.b.a.a.actions;

import com.statemachine.lib.core.StateHolder;
import com.statemachine.lib.core.callbacks.Guard;
import com.b.a.a.transitions.Transition;

public class SetStateTransition<TState, TTrigger> extends Transition<TState, TTrigger>
{
  private final TState targetState;

  public SetStateTransition(TTrigger trigger, TState targetState, Guard guard)
  {
    super(trigger, guard);
    this.targetState = targetState;
  }

  @Override
  public boolean execute(TState source, Object[] args, StateHolder<TState> stateHolder)
  {
    // Always reports the transition as taken after moving the holder to the fixed target state.
    stateHolder.set(this.targetState);
    return true;
  }
}
