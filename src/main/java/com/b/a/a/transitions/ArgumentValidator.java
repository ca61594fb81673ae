/*
 * Stores expected parameter types and checks argument arrays against them with
 * ParameterConversion; a null array is caught only when assertions are enabled.
 */
package com.b.a.a.transitions;

import com.github.oxo42.stateless4j.conversion.ParameterConversion;

public abstract class ArgumentValidator<TState, TTrigger>
{
  private Class<?>[] parameterTypes;

  protected ArgumentValidator(Class<?>... parameterTypes)
  {
    this.parameterTypes = parameterTypes;
  }

  public void validateArgs(Object[] args)
  {
    assert args != null : "args is null";
    ParameterConversion.validate(args, this.parameterTypes);
  }
}
