/*
 * Evaluates one term of a sum or difference and passes the running total along a chain of nodes
 * linked through right. evaluate hands the incoming total and this node's left value to
 * applyOperator, then passes the result to right.evaluate. For x - y, the first node yields x, and
 * the next node, whose rightOperator is '-', yields x - y. leftOperator marks a leading sign, and
 * rightOperator joins this term to the total before it.
 */
package data;

public class AdditiveExpression extends Expression implements ExpressionNode 
{
	static final long serialVersionUID = -7794083879035054700L;
	SignOperator leftOperator;             	// e.g. '-' in '-x + y'
    SignOperator rightOperator;				// e.g. '-' in 'x - y'
    
    /**
     * A new node starts with no joining operator, so applyOperator treats it as a first term until
     * setRightOperator is called.
     */
    public AdditiveExpression(MultiplicativeExpression multExp, SignOperator so)
    {
    	super(multExp, null);
    	this.leftOperator = so;
    	this.rightOperator = null;
    }
    
    public void setRightOperator(SignOperator so)
    {
    	this.rightOperator = so;
    }
    
	public ExpressionNode getChild()
	{
		return rightOperator;
	}
    
    public Number evaluate(Number operand1) 
    {
    	Number returnValue = null;
    	
    	// Worked example: with a total of 7 and a left value of 2 under a '-' rightOperator,
    	// applyOperator returns 5, and right then continues from 5.
    	returnValue = applyOperator(operand1, getLeft().evaluate(operand1));
    	
           	if(right != null)
	    		returnValue = right.evaluate(returnValue);

		return returnValue;	
    }
	
	private Number applyOperator(Number operand1, Number incomingValue)
	{			
		Number returnValue = operand1;                     
        long longTemp1 = -1, longTemp2 = -1;
        double doubleTemp1 = -1, doubleTemp2 = -1;
                 
		// With no joining operator the total is ignored and only the sign applies. An integral
		// value is negated into a Long and a Float or Double into a Double, so Integer 3 under '-'
		// becomes Long -3.
		if(rightOperator == null)
			if(leftOperator != null && leftOperator.getOperatorName().equals("-"))
			{
				if(incomingValue instanceof Short || incomingValue instanceof Long ||
					incomingValue instanceof Integer)
				{
					longTemp1 = -incomingValue.longValue();

					returnValue = new Long(longTemp1);
					
				} else if(incomingValue instanceof Float || incomingValue instanceof Double)
				{
					doubleTemp1 = -incomingValue.doubleValue();
				
					returnValue = new Double(doubleTemp1);
				}
			} else
				returnValue = incomingValue;
		
		else
		{
			// Both values must be Short, Integer, Long, Float or Double, because typeNameOf throws
			// IllegalArgumentException for anything else, including a null total.
			String type1 = typeNameOf(operand1);
			String type2 = typeNameOf(incomingValue);
			
			// Two integral values are combined in long arithmetic, which wraps silently on
			// overflow.
			if(type1.equals("longtype") && type2.equals("longtype"))
			{
				longTemp1 = operand1.longValue();
				longTemp2 = incomingValue.longValue();
				
				// The left operator can only be '-' so if
				// encountered, negate the right operand:					
				if(leftOperator != null && leftOperator.getOperatorName().equals("-"))	
					longTemp2 = -longTemp2;				
					
				if(this.rightOperator.getOperatorName().equals("+"))
					returnValue = new Long(longTemp1 + longTemp2);

				else if(this.rightOperator.getOperatorName().equals("-"))
					returnValue = new Long(longTemp1 - longTemp2);

				else
					throw new IllegalArgumentException();										
			}
			else
				
				if(type1.equals("doubletype") || type2.equals("doubletype"))
				{
					// Any mix that includes a floating-point value is widened to double, so 7
					// minus 2.5 gives Double 4.5.
					doubleTemp1 = operand1.doubleValue();
					doubleTemp2 = incomingValue.doubleValue();
			
					if(leftOperator != null && leftOperator.getOperatorName().equals("-"))	
						doubleTemp2 = -doubleTemp2;
			
					if(this.rightOperator.getOperatorName().equals("+"))
						returnValue = new Double(doubleTemp1 + doubleTemp2);
				
					else if(this.rightOperator.getOperatorName().equals("-"))
						returnValue = new Double(doubleTemp1 - doubleTemp2);
				
					else
						throw new IllegalArgumentException();										
				}
		}
		
		return returnValue;
	}
}
