/*
 * Leaf node whose stored value selects what it yields: -1 gives the elapsed cycle time in seconds,
 * and -2 gives the last tick time in seconds. Any other value is read as a register address, whose
 * previous value is passed with its type to the inherited evaluateNamed.
 */
package data;

import app.ui.ValidationException;

public class SpecialRegisterExpression extends ValueExpression implements ExpressionNode
{
	static final long serialVersionUID = 1378262776533930285L;
	boolean isTimeRegister;
	
	public SpecialRegisterExpression(double value, boolean isTimeRegister)
	{
		super(value);
		this.isTimeRegister = isTimeRegister;
	}
	
	public boolean isDefined()
	{
		return isTimeRegister;
	}
        
    public Number evaluate(Number e)
    {
    	Number returnValue = null;
    	Register r = null;
        double doubleReturnValue = 0.0;
        
        if(getValueAsDouble() == -1)
        {
			doubleReturnValue = Data.getElapsedTime();
        	Number n = new Double(doubleReturnValue);
        	returnValue = n;
        
		} else if(getValueAsDouble() == -2)
		{
			doubleReturnValue = Data.getLastTickTime();
			// lastTickTime is in milliseconds, so dividing by 1000 gives seconds.
			Number n = new Double(doubleReturnValue / 1000.0);
        	returnValue = n;
		
		} else
		{
        	try 
        	{
				// A missing address becomes a RuntimeException with the same message, e.g. 'No
				// register at address [7]', which Data.cycleRegisters prefixes with the failing
				// register's address.
				r = Data.getRegisterByAddress((int)getValueAsDouble());
				returnValue = evaluateNamed(r.getType(),
					r.getPreviousValue());
                
        	} catch(ValidationException ex) 
        	{ throw new RuntimeException(ex.getMessage()); }
        }
        
        return returnValue;
    }    
}
