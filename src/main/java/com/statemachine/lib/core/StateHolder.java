package com.statemachine.lib.core;

/**
 * Holds the current state of a state machine; transitions move it with set().
 */
public class StateHolder<T>
{
  private T state;

  public StateHolder(T initialState)
  {
    this.state = initialState;
  }

  public T get()
  {
    return this.state;
  }

  public void set(T state)
  {
    this.state = state;
  }
}
