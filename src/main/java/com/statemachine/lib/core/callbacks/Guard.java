package com.statemachine.lib.core.callbacks;

/**
 * Condition checked before a transition is taken.
 */
public interface Guard
{
  boolean evaluate();
}
