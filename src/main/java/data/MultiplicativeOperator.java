/*
 * Holds the operator text of a multiplication, division or remainder node in a compiled statement.
 */
package data;

public class MultiplicativeOperator extends Expression implements ExpressionNode
{
	static final long serialVersionUID = 2841950671837726513L;
	/**
	 * The operator string, "*", "/" or "%".
	 */
	String operator; // '*', '/' or '%'
	
	public MultiplicativeOperator(String s)
	{
		 operator = s;
	}
	
	public String getOperatorName()
	{
		return operator;
	}
}
