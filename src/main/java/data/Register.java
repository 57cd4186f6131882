/*
 * Represents one register: its address, label, type code, current and previous value, optional
 * expression and the time of its last value change. Each cycle, Data.updateRegisters copies value
 * into previousValue, then evaluate runs the expression and narrows the result to the register's
 * type. setValue and evaluate both refresh the timestamp. Value access, the previous-value copy
 * and evaluation synchronize on the register.
 */
package data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Register implements Serializable 
{
		public static final long serialVersionUID = 8950636756888918432L;
		/**
		 * Sort and search key in Data; two registers with equal addresses compare equal there.
		 */
		private int address = 0;
		private String label = null;                                                 
        private String type = null;                                         
        private boolean changed;	// writable by the master

        private double value;
        
        /**
         * Snapshot of value taken at the start of each cycle; SpecialRegisterExpression reads this
         * rather than value.
         */
        private double previousValue;
        
        /*
         * If assigned, evaluated on each cycle and stored as the value.
         */                         

        private ExpressionNode expression;
        /**
         * Stored and returned as given; nothing here parses it.
         */
        private String defaultExpression;
        private String timestamp;
        private String name = null;	// the radix
        
        public Register()
        {
        	// A new register has no expression and an empty timestamp. type stays null until
        	// setType is called, and evaluate compares type with equals, so set the type first.
        	changed = false;
        	value = 0;
        	previousValue = 0;
        	expression = null;
        	defaultExpression = null;
        	timestamp = "";      
        }           
               
        public void setRadix(String radix)
        {
        	name = radix;
        }
        
        public String getRadix()
        {
        	return name;
        }
        
        public String getType()
        {
                return type;
        }                                      
        
        public void setType(String newType)
        {
              	// Maps display names to short codes, e.g. 'Integer 32-bit' to int32. Any other
              	// string is stored unchanged, so an unknown code only fails later in sizeOfType,
              	// Data.getSizes or evaluate.
              	if(newType.equals("Integer 16-bit"))
                	type = "int16";
                	
                else if(newType.equals("Integer 32-bit"))
                	type = "int32";
                	
               	else if(newType.equals("Floating-point 32-bit"))
               		type = "float32";
               		
               	else if(newType.equals("Floating-point 64-bit"))
               		type = "float64";
                	
               	else
               		type = newType;	// Already in short form
        }
        
        public String getTimestamp()
        {
            return timestamp;
        }
        
        public void updateTimestamp()
        {
            // The pattern gives 24-hour hours, minutes, seconds and milliseconds in the default
            // time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
            String dateString = formatter.format(new Date());
            timestamp = dateString;
        }
                
        public int getAddress()
        {
                return address;
        }                
                
        public void setAddress(int a)
        {
                address = a;                                                          
        }                               
        
        public String getLabel()
        {
                return label;
        }       
                        
        public void setLabel(String l)
        {
                label = l;
        }
                       
        public synchronized double getValue()
        {				
                return value;
        }
        
        public synchronized void setValue(double s)
        {                               
                // Every write stamps the time, even when the value is unchanged.
                value = s;
                updateTimestamp();
        }
        
        public double getPreviousValue()
        {
        	return previousValue;
        }
                
        public synchronized void updatePreviousValue()
        {
		previousValue = value;
        }

        public ExpressionNode getExpression()
        {       
                return expression;
        }              
        
        public void setExpression(ExpressionNode exp)
        {
        	expression = exp;
        }
        
        public boolean hasExpression()
        {
        	if(expression != null)
        		return true;
        	
        	else
        		return false;
        }
                
        public String getDefaultExpression()
        {
        	return defaultExpression;
        }
        
        
        public void setDefaultExpression(String defaultExpr)
        {
        	defaultExpression = defaultExpr;
        }               	
        
        public boolean isWritable()
        {       
                return changed;
        }                      
        
        public void setWritable(boolean c)
        {       
                changed = c;
        }
        
        public int sizeOfType(String theType)
        {
                // Byte widths match those in Data.getSizes.
                if(theType.equals("int16"))
                        return 2;
                        
                else if(theType.equals("int32"))
                        return 4;
                        
                else if(theType.equals("float32"))
                        return 4;
                        
                else if(theType.equals("float64"))
                        return 8;
                
                else
                        throw new IllegalArgumentException("Unknown type: "+theType);		                                      
        }             
     
        public synchronized void evaluate()
        {                   
        	// The expression receives a null operand. A null result, such as a false condition
        	// with no falseBranch, leaves value and timestamp unchanged.
        	Number result = expression.evaluate(null);
        	
        	if(result == null)		// Ignore
        		return;
        		
        	double resultDouble = result.doubleValue(); 
        		
 	        // Infinity and NaN cannot be stored in integer registers, so they abort with a message
 	        // that Data.cycleRegisters prefixes with the address; float registers accept them.
 	        if((Double.isInfinite(resultDouble) || Double.isNaN(resultDouble)) &&
 	        	(type.equals("int16") || type.equals("int32")))
 	        {
 	        	String message = "";
 	        	
 	        	if(Double.isInfinite(resultDouble))
 	        		message = "Floating-point result 'Infinity' is\n"+
 	        			  "incompatible with register of integer type";
 	        		
 	        	else
 	        	message = "Floating-point result 'NaN' is\n"+
 	        		  "incompatible with register of integer type";
 	        		
 	        	throw new RuntimeException(message);
 	        }
        	
        	// Narrowing follows Java cast rules: Long 70000 into int16 becomes 4464, 3.9 becomes
        	// 3, and float32 rounds to float precision before widening back to double.
        	if(type.equals("int16"))
                value = result.shortValue();
                                
        	else if(type.equals("int32"))
        		value = result.intValue();
                                
            else if(type.equals("float32"))
                value = result.floatValue();
                        
            else if(type.equals("float64"))
            	value = resultDouble;                                
            else
            	throw new IllegalArgumentException();
        
            // The timestamp is set only after a value has been stored.
            updateTimestamp();
        }
        
}
