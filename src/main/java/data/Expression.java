/*
 * Base node of the expression tree, holding left and right children and neutral defaults: isTrue
 * gives true, evaluate gives null and getOperatorName gives an empty string. Subclasses override
 * only what they need and use typeNameOf to choose long or double arithmetic.
 */
package data;

public class Expression implements ExpressionNode
{
	static final long serialVersionUID = 8667487913179777123L;
	ExpressionNode left;
    ExpressionNode right;
    
    public Expression()
    {
    	left = null;
    	right = null;
    }
    
    public Expression(ExpressionNode left, ExpressionNode right)
    {
    	this.left = left;
    	this.right = right;
    }
	
	public boolean isTrue()
	{
		return true;
	}
	
	public double evaluateDouble(double d)
	{
		return 0.0;
	}
	
    public Number evaluate(Number operand1)
    {
    	Number returnValue = null;
    	
    	return returnValue;
    }
    
    public ExpressionNode getRight()
    {
    	return right;
    }
    
    public void setRight(ExpressionNode newRight)
    {
    	right = newRight;
    }

	public ExpressionNode getLeft()
	{
		return left;
	}

	public String getOperatorName()
	{
		return "";
	}
	
	public ExpressionNode getChild()
	{
		return null;
	}
	
	public boolean isDefined()
	{
		return true;
	}
	
	public double getValueAsDouble()
	{
		return 0.0;
	}
	
	/**
	 * Short, Integer and Long map to longtype, and Float and Double to doubletype. Any other
	 * Number, such as Byte, or null throws IllegalArgumentException.
	 */
	String typeNameOf(Number n)
	{
		String type = "";
		
		if(n instanceof Short || n instanceof Integer || n instanceof Long)
			type = "longtype";					
		
		else if(n instanceof Float || n instanceof Double)
			type = "doubletype";					
			
		else
			throw new IllegalArgumentException();										

		return type;
	}
}
