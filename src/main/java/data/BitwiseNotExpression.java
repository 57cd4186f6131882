/*
 * Evaluates its single child and, when complement is set, returns the bitwise complement of the
 * child's value as a Long.
 */
package data;

public class BitwiseNotExpression extends Expression implements ExpressionNode 
{		
	static final long serialVersionUID = 9218082121437901233L;
	boolean complement;

	public BitwiseNotExpression(Expression e, boolean addressOf)
	{
 		super(e, null);
 		complement = addressOf;
 	}

 	public Number evaluate(Number e)	
	{
		Number returnValue = null;
                         
		// Data.cycleRegisters matches this exact message and appends the failing register's
		// address.
		if(getLeft() == null)
			throw new RuntimeException("No register at this address:");
		
 		returnValue = getLeft().evaluate(e);
         
                         
 		if(complement) 
 		{
 			// A fractional value is truncated by longValue first, so 5.7 and 5 both give -6.
 			long l = ~returnValue.longValue();
 			returnValue = new Long(l);
 		}
                         
 		return returnValue;
 	}
}
