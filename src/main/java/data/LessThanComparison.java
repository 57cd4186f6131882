/*
 * Tests whether the first inherited operand is below the second, comparing doubles when
 * isFloatingPoint is set and longs otherwise; NaN gives false.
 */
package data;

public class LessThanComparison extends ComparisonExpression
{

	static final long serialVersionUID = -2986531334101500765L;

	public boolean isTrue()
	{
 		super.isTrue();
		boolean isTrue = false;
		if(isFloatingPoint)							

 			isTrue = (operand1Double < operand2Double);
		
 		else
			isTrue = (operand1Long < operand2Long);

 		return isTrue;
    }
}
