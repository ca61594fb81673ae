/*
 * Callback interface taking two typed arguments and returning nothing.
 */
package com.b.a.a.callbacks;

public abstract interface TransitionAction<T, T1>
{
  public abstract void invoke(T first, T1 second);
}
