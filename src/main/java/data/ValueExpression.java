package data;

/**
 * A number in a statement. Subclasses read a register, the clock or a type conversion instead.
 */
public class ValueExpression extends Expression implements ExpressionNode
{
	static final long serialVersionUID = 4418259105383917230L;
	double value;

	public ValueExpression(double value)
	{
		super(null, null);
		this.value = value;
	}

	public double getValueAsDouble()
	{
		return value;
	}

	/**
	 * A value without a fractional part is an integer (Long), e.g. 3.0 gives 3; any other is a
	 * Double.
	 */
	public Number evaluate(Number n)
	{
		// Infinity is excluded because rint leaves it unchanged; NaN fails the equality, so it
		// stays a Double. 2.5 gives a Double.
		if(value == Math.rint(value) && !Double.isInfinite(value))
			return Long.valueOf((long)value);

		return Double.valueOf(value);
	}

	/**
	 * Narrows v to the named type, e.g. int16 of 70000 gives 4464.
	 */
	public Number evaluateNamed(String name, double v)
	{
		if(name.equals("int16"))
			return Short.valueOf((short)(long)v);

		else if(name.equals("int32"))
			return Integer.valueOf((int)(long)v);

		else if(name.equals("float32"))
			return Float.valueOf((float)v);

		else if(name.equals("float64"))
			return Double.valueOf(v);

		else
			throw new IllegalArgumentException("Unknown type: "+name);
	}
}
