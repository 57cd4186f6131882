/*
 * Tests its two inherited operands for equality, comparing them as doubles when isFloatingPoint is
 * set and as longs otherwise.
 */
package data;

public class EqualComparison extends ComparisonExpression 
{
	static final long serialVersionUID = -2348715816484106392L;
	
	public boolean isTrue()
	{
 		// The superclass result is discarded; the answer comes only from the operand fields, and a
 		// NaN operand never compares equal.
 		super.isTrue();
 		
 		boolean isTrue = false;
		
 		if(isFloatingPoint)							
				
 			isTrue = (operand1Double == operand2Double);
		
 		else		
			isTrue = (operand1Long == operand2Long);
		
 		return isTrue;
   }
}
