/*
 * Tests its two inherited operands for inequality, comparing doubles when isFloatingPoint is set
 * and longs otherwise; NaN differs from everything.
 */
package data;

public class NotEqualComparison extends ComparisonExpression 
{
	static final long serialVersionUID = -8648534405984282318L;
	
	public boolean isTrue()
	{
 		super.isTrue();
 		
 		boolean isTrue = false;
		
 		if(isFloatingPoint)							
				
 			isTrue = (operand1Double != operand2Double);
		
 		else		
			isTrue = (operand1Long != operand2Long);
		
 		return isTrue;
   }
}
