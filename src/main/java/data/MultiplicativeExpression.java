/*
 * Applies *, / or % between the running value and this node's child, chaining further terms
 * through right. The first node, with no operator, yields its child's value; each later node
 * combines the value passed in with its own.
 */
package data;

public class MultiplicativeExpression extends Expression implements ExpressionNode 
{
	static final long serialVersionUID = 9133149584750695968L;
	MultiplicativeOperator operator = null;
    
    public MultiplicativeExpression(Expression child)
    {
    	super(child, null);
    }
	
	public void setOperator(MultiplicativeOperator operator)
	{
		this.operator = operator;
	}	
	
	public ExpressionNode getChild()
	{
		return operator;
	}
    
    public Number evaluate(Number originalValue) 
    {
    	Number returnValue = null;

    	// Data.cycleRegisters matches this exact message and appends the register address.
    	if(getLeft() == null)
    		throw new RuntimeException("No register at this address:");

    	returnValue = applyOperator(originalValue, getLeft().evaluate(originalValue));
                                  	
		if(right != null)
	    	returnValue = right.evaluate(returnValue);
				
		return returnValue;	
    }
	
	private Number applyOperator(Number leftOperand, Number rightOperand)
	{		
		Number returnValue = null;
		long longTemp1 = -1, longTemp2 = -1;
        double doubleTemp1 = -1, doubleTemp2 = -1;
                
		// With no operator the incoming value is ignored, which is how a chain starts.
		if(operator == null)
			return rightOperand;
		
		else 
		{
			String leftOperandType = typeNameOf(leftOperand);
			String rightOperandType = typeNameOf(rightOperand);
			
			// Integral operands stay in long arithmetic: 7 / 2 is 3 and -7 % 2 is -1. A zero
			// divisor throws ArithmeticException, which Data.cycleRegisters reports for the
			// register being evaluated.
			if(leftOperandType.equals("longtype") && rightOperandType.equals("longtype"))
			{
				longTemp1 = leftOperand.longValue();
				longTemp2 = rightOperand.longValue();
			
				if(operator.getOperatorName().equals("*"))
					returnValue = new Long(longTemp1 * longTemp2);
						
				else if(operator.getOperatorName().equals("/"))
					returnValue = new Long(longTemp1 / longTemp2);
						
				else if(operator.getOperatorName().equals("%"))
					returnValue = new Long(longTemp1 % longTemp2);
				
				else
					throw new IllegalArgumentException();										
			} else
				
				if(leftOperandType.equals("doubletype") || rightOperandType.equals("doubletype"))
				{
					// Any floating-point operand widens both to double, so 7.0 / 2 is 3.5.
					// Dividing by zero gives Infinity or NaN, which Register.evaluate rejects for
					// integer registers.
					doubleTemp1 = leftOperand.doubleValue();
					doubleTemp2 = rightOperand.doubleValue();
			
					if(operator.getOperatorName().equals("*"))
						returnValue = new Double(doubleTemp1 * doubleTemp2);
						
					else if(operator.getOperatorName().equals("/"))
						returnValue = new Double(doubleTemp1 / doubleTemp2);

					else if(operator.getOperatorName().equals("%"))
						returnValue = new Double(doubleTemp1 % doubleTemp2);

					else
						throw new IllegalArgumentException();										
				}
		}
		
		return returnValue;		
	}
}
