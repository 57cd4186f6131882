package data;

public class LogicalAndExpression extends Expression implements ExpressionNode
{
	static final long serialVersionUID = 1750118676796737481L;
	
	public LogicalAndExpression(LogicalTerm r)
	{ 
		super(r, null);
	}

	public boolean isTrue()
	{
		// Despite the class name, this is the "or" level of a condition: the two sides are joined
		// with OR.
		boolean leftsideTrue = getLeft().isTrue();
		
		if(getRight() != null)
		{
			boolean rightsideTrue = getRight().isTrue();
			
			return leftsideTrue || rightsideTrue;
		}
		
		else
			return leftsideTrue;
	}
}
