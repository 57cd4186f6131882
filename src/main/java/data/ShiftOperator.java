/*
 * Leaf node carrying the shift operator text, which ShiftExpression compares by string equality.
 */
package data;

public class ShiftOperator extends Expression implements ExpressionNode
{
	static final long serialVersionUID = -3665212753676954874L;
	String operator; // '<<' or '>>' 
	
	public ShiftOperator(String s)
	{
		 operator = s;
	}
	
	public String getOperatorName()
	{
		return operator;
	}
}
