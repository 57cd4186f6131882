package data;

/**
 * Compares two values; subclasses apply the operator to the operands that isTrue fills in.
 */
public class ComparisonExpression extends Expression implements ExpressionNode
{
	static final long serialVersionUID = -1262745383614410297L;
	boolean isFloatingPoint;
	double operand1Double;
	double operand2Double;
	long operand1Long;
	long operand2Long;

	public ComparisonExpression()
	{
		// The operands are given later through setOperands.
		super(null, null);
	}

	public void setOperands(ExpressionNode operand1, ExpressionNode operand2)
	{
		left = operand1;
		right = operand2;
	}

	/**
	 * Evaluates both sides; when either is floating-point both are compared as doubles.
	 */
	public boolean isTrue()
	{
		Number n1 = getLeft().evaluate(null);
		Number n2 = getRight().evaluate(null);

		// Both the double and the long forms are kept, so subclasses compare in the one that
		// isFloatingPoint picks.
		isFloatingPoint = typeNameOf(n1).equals("doubletype") || typeNameOf(n2).equals("doubletype");
		operand1Double = n1.doubleValue();
		operand2Double = n2.doubleValue();
		operand1Long = n1.longValue();
		operand2Long = n2.longValue();

		// This base result is always true; operator subclasses decide from the fields filled
		// above.
		return true;
	}
}
