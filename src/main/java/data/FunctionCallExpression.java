/*
 * Leaf node that applies the named function to its stored value through the inherited
 * evaluateNamed, ignoring the incoming operand.
 */
package data;

public class FunctionCallExpression extends ValueExpression implements ExpressionNode 
{
	static final long serialVersionUID = -6696326943029695493L;
	private String functionName;
		
	public FunctionCallExpression(double operand, String functionName)
	{
		super(operand);
		this.functionName = functionName;
	}
	
	public Number evaluate(Number n)
	{	
		double v1 = getValueAsDouble();
		return evaluateNamed(functionName, v1);
	}
}
