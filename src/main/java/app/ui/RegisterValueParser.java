package app.ui;

import data.Register;

import java.awt.Component;

/**
 * RegisterValueParser class, a group of methods to validate the various local
 * representations in this object with the Register information.
 */
public class RegisterValueParser 
{
    /**
     * Parses the encoded representation of the Value field in this Object
     * and tries to convert it to a double value according to the Register Type
     * Field selection and the Radix field selection
     * @param  parent    The owner Panel for displaying messages.
     * @param  register  The Register object to place the encoded Value.
     * @param  temp      The encoded value to be converted
     * @return           The double value of the encoded field in the Register 
     * @exception ConversionException thrown when a conversion cannot be
     * performed due to an unacceptable input or conversion that depends on 
     * the radix and the type and has a fixed number of bits for these conditons
     * to be considered valid. 
     */
    public static double parseValue(Component parent,Register register, String temp) throws ConversionException
    {
        double tvalue = 0;
        String type = register.getType();
        // The radix is read from the register name, so a name that is not a decimal integer throws
        // NumberFormatException here, outside the catch below.
        int radix = Integer.parseInt(register.getRadix());
        try
        {
          if(type.equals("int16"))
          {
            if(radix == 10)
            {
                // In decimal the signed type range applies directly, so 40000 is rejected for
                // int16 while -1 is accepted.
                tvalue = Short.parseShort(temp,radix);
            }
            else
            {
                // Other radixes are parsed as long so that unsigned bit patterns such as FFFF in
                // hex can be accepted and then limited by checkRadixRange.
                tvalue = Long.parseLong(temp,radix);
                checkRadixRange(parent,tvalue,type,radix);                
            }
          }
          else if(type.equals("int32"))
          {
            if(radix == 10)
            {
              tvalue = Integer.parseInt(temp,radix);
            }
            else
            {
              tvalue = Long.parseLong(temp,radix);
              checkRadixRange(parent,tvalue,type,radix);                
            }
          }
          else if(type.equals("float32"))
          {
            // Float and double parsing ignore the radix, so only decimal notation is accepted for
            // floating types.
            tvalue = Float.parseFloat(temp);
          }
          
          else if(type.equals("float64"))
          {
            tvalue = Double.parseDouble(temp);
          }
          else
          {
            // This exception is not caught here and passes to the caller without a dialog.
            throw new IllegalArgumentException("Unknown type"+type);
          }           
        }
        catch(NumberFormatException nfe)
        {
          MessageDialogs.showMessage(parent,
              "Register: "+register.getAddress() + "\n"
             +"Value: The value should be a number in the\n"
             +"selected Radix and range for the selected Type"
             ,MessageDialogs.getErrorTitle());          
          // The dialog has already informed the user, so the exception message stays empty.
          throw new ConversionException("");
        }        
        return tvalue;
    }
    
    /**
     * Checks if the encoded value in the text field can have a certain type
     * and radix, checks that the Value can be represented with the given radix.
     * @param  parent The owner Panel where possible messages are displayed.
     * @param  value  The value to be checked for validity
     * @param  type   The Register Type.
     * @param  radix  The radix the value was encoded in.
     * @exception NumberFormatException  Thrown when a value cannot be stored
     *     in a proper Value field Object according to its Type when 
     *     converted to a decimal base.
     *                               
     */  
    private static void checkRadixRange(Component parent,double value,String type,int radix) throws NumberFormatException 
    {
        if(type.equals("int16") && (radix != 10))
        {
            // The limit is the unsigned 16 bit maximum, 32767 * 2 + 1 = 65535; negative values
            // written with a minus sign still pass.
            if(value > Short.MAX_VALUE * 2 + 1)
            {
               throw new NumberFormatException();
            }
        }
        else if(type.equals("int32") && (radix != 10))
        {
            // The 2L forces long arithmetic, giving 4294967295; in int arithmetic it would
            // overflow to -1 and reject every positive value.
            if(value > Integer.MAX_VALUE * 2L + 1L)
            {
               throw new NumberFormatException();
            }
        }
    }
    
    /**
     * Validates that the numeric INT value field at the wrapper Register 
     * ranges between the required interval according to the Type attribute.
     * i.e. for int16 it should be between -32768 and 65535.
     * @param  parent    The owner Panel for possible messages.
     * @param  register  The register to place the Value.
     * @param  type      A String representing the type of object i.e. "int16"
     * @exception ConversionException thrown when the value is out of range
     * for the type selected.
     */
    public static void validateRange(Component parent,Register register, String type) throws ConversionException
    {
      double value = register.getValue();
      String message = "Type: The Type should have an adequate\nrange for the Value";
      boolean error = false;
      final int   MIN_SHORT = Short.MIN_VALUE;
      final int   MAX_SHORT = Short.MAX_VALUE;
      final int   MIN_INT   = Integer.MIN_VALUE;
      final int   MAX_INT   = Integer.MAX_VALUE;
      final long   MIN_LONG = Long.MIN_VALUE;
      final long   MAX_LONG = Long.MAX_VALUE;
      final float MIN_FLOAT = -Float.MAX_VALUE;
      final float MAX_FLOAT = Float.MAX_VALUE;
      final double MIN_DOUBLE = -Double.MAX_VALUE;
      final double MAX_DOUBLE = Double.MAX_VALUE;
      if(type.equals("int16"))
      {
        // The upper limit 32767 * 2 + 1 = 65535 allows unsigned readings, so the accepted int16
        // range is -32768 to 65535.
        if((value < MIN_SHORT)||(value > (MAX_SHORT*2L+1))
          ||(Double.isNaN(value))) error = true;
      }
      else if(type.equals("int32"))
      {
        // The upper limit here is 4294967295, the unsigned 32 bit maximum, computed in long to
        // avoid int overflow.
        if((value < MIN_INT)||(value > (MAX_INT*2L+1))
           ||(Double.isNaN(value))) error = true;
      }
      else if((type.equals("float32") && ((value < MIN_FLOAT)||(value > MAX_FLOAT)))
          || !type.equals("float64") || (value < MIN_DOUBLE) || (value > MAX_DOUBLE))
      {
        // Floating point values and other types are not rejected here
      }
      // Only the int16 and int32 checks can set the error flag.
      if(error)
      {
        MessageDialogs.showMessage(parent,message,MessageDialogs.getErrorTitle());            
        throw new ConversionException("");
      }
    }
}
