/*
 * Checks the statement language through its compiler: eval compiles a statement and evaluates the
 * result with a null argument, and register evaluates it into a new register of the given type
 * preset to -99. getCompiled takes no arguments, so each compile must come before the getCompiled
 * that reads it back. The tests cover operator precedence and chaining, integer versus float
 * results, conditions, narrowing to the register type, and syntax errors.
 */
package model;

import static org.junit.jupiter.api.Assertions.*;

import app.ui.InputException;
import data.Register;

import org.junit.jupiter.api.Test;

class ExpressionCompilerTest
{
    static Number eval(String statement) throws InputException
    {
        ExpressionCompiler.compile(statement);
        // The statements given to eval contain no register references.
        return ExpressionCompiler.getCompiled().evaluate(null);
    }

    /** The value a register of the type gets from the statement. */
    static double register(String type, String statement) throws InputException
    {
        Register r = new Register();
        r.setType(type);
        // -99 is what remains when no branch of a condition applies.
        r.setValue(-99);
        ExpressionCompiler.compile(statement);
        r.setExpression(ExpressionCompiler.getCompiled());
        r.evaluate();
        return r.getValue();
    }

    @Test
    void precedenceAndLeftToRightChaining() throws Exception
    {
        assertEquals(5L, eval("10-2-3"));
        assertEquals(-2L, eval("4-2*3"));
        assertEquals(16L, eval("1<<4"));
        assertEquals(4L, eval("64>>2>>2"));
        assertEquals(1L, eval("24/6/4"));
        assertEquals(14L, eval("2*(3+4)"));
        assertEquals(-1L, eval("-3+2"));
        assertEquals(5L, eval("2 - -3"));
        assertEquals(3L, eval("7%4"));
        assertEquals(-1L, eval("~0"));
        // Shift binds more loosely than + and -: (1 + 2) << (2 + 1 - 0 + 1) is 3 << 4, which is
        // 48.
        assertEquals(48L, eval("1 + 2 << 2 + 1 - 7 * 0 + 1"));
    }

    @Test
    void integersStayIntegersUntilAFloatJoins() throws Exception
    {
        // Integer division truncates: 10/4 is 2.
        assertEquals(2L, eval("10/4"));
        // a number whose value has no fraction is an integer
        assertEquals(2L, eval("10/4.0"));
        // 4.0 is read as the integer 4, so 10/4.0 above is still integer division; float64(4)
        // forces a float result.
        assertEquals(2.5, eval("10/float64(4)"));
        assertEquals(4.0, eval("10/2.5"));
        assertEquals(1.5, eval("0.5 + 1"));
        assertEquals(3L, eval("3.0"));
    }

    @Test
    void conditionsCompareIntegersAndFloatsAndJoinWithAndOrNot() throws Exception
    {
        assertEquals(1.0, register("int16", "if 2 > 1 then 1 else 0"));
        assertEquals(0.0, register("int16", "if 1.5 < 1.25 then 1 else 0"));
        assertEquals(1.0, register("int16", "if 1.5 > 1 then 1 else 0"));
        assertEquals(1.0, register("int16", "if 3 == 3.0 then 1 else 0"));
        assertEquals(1.0, register("int16", "if 3 != 4 then 1 else 0"));
        assertEquals(0.0, register("int16", "if 1 > 0 and 2 < 1 then 1 else 0"));
        assertEquals(1.0, register("int16", "if 1 < 0 or 2 > 1 then 1 else 0"));
        // and binds more tightly than or, so this is 1 > 0 or (2 < 1 and 0 > 1).
        assertEquals(1.0, register("int16", "if 1 > 0 or 2 < 1 and 0 > 1 then 1 else 0"));
        assertEquals(1.0, register("int16", "if not 1 > 2 then 1 else 0"));
        assertEquals(0.0, register("int16", "if not (1 > 0 or 2 > 1) then 1 else 0"));
        assertEquals(1.0, register("int16", "if (1 + 1) * 2 == 4 then 1 else 0"));
        assertEquals(2.0, register("int16", "if 1 > 2 then 1 else if 2 > 1 then 2 else 3"));
        // no branch applies: the value stays
        assertEquals(-99.0, register("int16", "if 1 > 2 then 1"));
    }

    @Test
    void resultsAreNarrowedToTheRegisterType() throws Exception
    {
        // 60000 wraps to 16 bits as 60000 - 65536 = -5536; likewise int16(70000) gives 70000 -
        // 65536 = 4464.
        assertEquals(-5536.0, register("int16", "30000 + 30000"));
        assertEquals(4464.0, register("int32", "int16(70000)"));
        assertEquals(70000.0, register("int32", "70000"));
        assertEquals(-2147483648.0, register("int32", "2147483647 + 1"));
        // A float32 register holds 0.1 only to float precision.
        assertEquals(0.1f, (float)register("float32", "0.1"));
        assertEquals(0.1, register("float64", "float32(0.1) * 0 + 0.1"));
        // 5 / 2.0 is 2.5, and narrowing to int16 drops the fraction to give 2.
        assertEquals(2.0, register("int16", "5 / 2.0"));
    }

    @Test
    void syntaxErrorsAreRefused()
    {
        // Empty text, dangling operators, unclosed brackets, a non-numeric address, two adjacent
        // numbers, a condition without a comparison, a missing then, a cast without parentheses,
        // an unknown word, a malformed number and lone operators.
        for (String bad : new String[] {"", "1 +", "(1", "[1", "[x]", "1 2", "if 1 then 2",
                                        "if 1 > 2 2", "int16 5", "foo", "1..2", "* 3", "~"})
        {
            InputException e = assertThrows(InputException.class, () -> ExpressionCompiler.compile(bad), bad);
            assertTrue(e.getMessage().startsWith("Syntax error at character "), e.getMessage());
        }
    }
}
