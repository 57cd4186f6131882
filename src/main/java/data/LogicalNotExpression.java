/*
 * Passes its child's truth value through, inverted when negate is set. It answers isTrue only and
 * keeps the base evaluate, which returns null.
 */
package data;

public class LogicalNotExpression extends Expression implements ExpressionNode
{
	static final long serialVersionUID = 7031156438415216971L;
	
	boolean negate;

	public LogicalNotExpression(Expression e, boolean n) 
	{
		super(e, null);
		negate = n;
	}

	public boolean isTrue()
	{
		boolean returnValue = getLeft().isTrue();
                         
		if(negate) 
			returnValue = !returnValue;
			
		return returnValue;
    }
}
