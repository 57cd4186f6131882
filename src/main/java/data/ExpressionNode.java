package data;

import java.io.Serializable;

/**
 * A node of a compiled statement, as a register holds it.
 */
public interface ExpressionNode extends Serializable
{
	/**
	 * Every node can yield a number and a truth value.
	 */
	public Number evaluate(Number operand);

	public boolean isTrue();
}
