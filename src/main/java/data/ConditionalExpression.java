/*
 * Chooses between two expressions by the truth of its condition child, evaluating trueBranch when
 * the condition holds and falseBranch otherwise.
 */
package data;

public class ConditionalExpression extends Expression implements ExpressionNode
{
	static final long serialVersionUID = -8896526999113284482L;
	Expression trueBranch = null;                    
    Expression falseBranch = null; 
    
    public ConditionalExpression(LogicalAndExpression e)
    {
        	super(e, null);
    }
    
    public void setTrueBranch(Expression e)
    {
    	trueBranch = e;
    }
    
    public void setFalseBranch(Expression e)
    {
    	falseBranch = e;   
    }

	public Number evaluate(Number e)
 	{
 		Number returnValue = null;
                
 		// Both branches are evaluated with a null operand. Without a falseBranch, a false
 		// condition yields null, which Register.evaluate ignores, so the register keeps its value.
 		if(getLeft().isTrue())
 			returnValue = trueBranch.evaluate(null);
                 
 		else
  	                 
 			if(falseBranch != null)            
 				returnValue = falseBranch.evaluate(null);
 			
                         
 		return returnValue;
 	}
}
