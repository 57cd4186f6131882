package data;

/**
 * One "and" chain: true when its condition and every term to the right are true.
 */
public class LogicalTerm extends Expression implements ExpressionNode
{
	static final long serialVersionUID = -4120457706317960814L;

	public LogicalTerm(Expression e)
	{
		super(e, null);
	}

	public boolean isTrue()
	{
		// The right term is not evaluated once the left is false; a null right ends the chain.
		return getLeft().isTrue() && (getRight() == null || getRight().isTrue());
	}
}
