/*
 * Tests whether the first inherited operand exceeds the second, comparing doubles when
 * isFloatingPoint is set and longs otherwise; NaN gives false.
 */
package data;

public class GreaterThanComparison extends ComparisonExpression
{

	static final long serialVersionUID = -69171134334513150L;

	public boolean isTrue()
	{
 		super.isTrue();
		boolean isTrue = false;
		if(isFloatingPoint)							

 			isTrue = (operand1Double > operand2Double);
		
 		else
			isTrue = (operand1Long > operand2Long);

 		return isTrue;
    }
}
