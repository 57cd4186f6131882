/*
 * Applies << or >> between the running value and this node's child, chaining onward through right;
 * the first node, with no operator, yields its child's value.
 */
package data;

public class ShiftExpression extends Expression implements ExpressionNode	
{
	static final long serialVersionUID = -5235739239381368101L;
	ShiftOperator operator = null;
    
    public ShiftExpression(AdditiveExpression a)
    {
    	super(a, null);
    }
	
	public void setOperator(ShiftOperator o)
	{
		this.operator = o;
	}
	
	public ExpressionNode getChild()
	{
		return operator;
	}
	
	public Number evaluate(Number e)
	{
		Number returnValue;
		
	    returnValue = applyShift(e, getLeft().evaluate(e));
				
		if(right != null)
	    	returnValue = right.evaluate(returnValue);

		return returnValue;	
	}

	private Number applyShift(Number operand1, Number operand2)
	{			
		Number returnValue = null;
		long temp1 = 0, temp2 = 0;
                         
		if(operator == null)
			returnValue = operand2;
		
		else
		{		
			// Both sides are truncated to long, so 2.7 counts as 2. The count is cast to int, and
			// Java uses only its low six bits for a long shift, so 1 << 64 is 1.
			temp1 = operand1.longValue();
			temp2 = operand2.longValue();
							
			// For example, 1 << 3 is 8 and -16 >> 2 is -4, since >> keeps the sign; any other
			// operator text throws IllegalArgumentException.
			if(operator.getOperatorName().equals("<<"))
				returnValue = new Long(temp1 << (int)temp2);
					
			else if(operator.getOperatorName().equals(">>"))
				returnValue = new Long(temp1 >> (int)temp2);
									
			else
				throw new IllegalArgumentException();																	
		}
						
		return returnValue;
	}	
}
