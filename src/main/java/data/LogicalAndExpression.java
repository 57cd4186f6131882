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
		// Despite the class name, the two sides are joined with OR, and the right side is
		// evaluated twice.
		boolean leftsideTrue = getLeft().isTrue();
		
		if(getRight() != null)
		{
			boolean rightsideTrue = getRight().isTrue();
			
			return leftsideTrue || getRight().isTrue();
		}
		
		else
			return leftsideTrue;
	}
}
