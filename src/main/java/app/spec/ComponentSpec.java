/*
 * Exposes a target type and its arguments, and can copy itself.
 */
package app.spec;

import param.ComponentArgument;

public interface ComponentSpec
{
	Class<?> getTargetType();

	ComponentArgument[] getArgs();

	ComponentSpec copy();
}
