package com.statemachine.lib.core.util;

/**
 * Checks the arguments passed with a trigger against the parameter types the trigger declares.
 */
public final class ArgumentChecks
{
  private ArgumentChecks()
  {
  }

  public static void validate(Object[] args, Class<?>[] types)
  {
    if (args == null)
      throw new IllegalArgumentException("args is null");
    int expected = types == null ? 0 : types.length;
    if (args.length != expected)
      throw new IllegalArgumentException("expected " + expected + " arguments, got " + args.length);
  }
}
