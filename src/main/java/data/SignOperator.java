/*
 * Leaf node carrying a sign string, which AdditiveExpression compares with '+' and '-'.
 */
package data;

public class SignOperator extends Expression implements ExpressionNode
{
	static final long serialVersionUID = 3611396762256127697L;
	String sign; // '-' or '+'
	
	public SignOperator(String s)
	{
		 sign = s;
	}
	
	public String getOperatorName()
	{
		return sign;
	}
}
