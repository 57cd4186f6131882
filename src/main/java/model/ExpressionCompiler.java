/*
 * Parses a statement by recursive descent, with one method per grammar rule calling the rule below
 * it, and reads tokens through peek, accept and expect, which all work from the shared position
 * pos. A chain of operands of equal precedence is built as a right-linked list of nodes rather
 * than as nested binary nodes. The head node is returned, and each later node holds the operator
 * that joins it to the node before. The finished tree is kept in a static field, so getCompiled
 * returns the tree of the last compile that parsed to the end.
 */
package model;

import app.ui.InputException;
import app.ui.ValidationException;
import data.AdditiveExpression;
import data.BitwiseNotExpression;
import data.ComparisonExpression;
import data.ConditionalExpression;
import data.Data;
import data.EqualComparison;
import data.Expression;
import data.FunctionCallExpression;
import data.GreaterThanComparison;
import data.LessThanComparison;
import data.LogicalAndExpression;
import data.LogicalNotExpression;
import data.LogicalTerm;
import data.MultiplicativeExpression;
import data.MultiplicativeOperator;
import data.NotEqualComparison;
import data.ShiftExpression;
import data.ShiftOperator;
import data.SignOperator;
import data.SpecialRegisterExpression;
import data.ValueExpression;

/**
 * Compiles the statement of a register into a tree of data nodes.
 *
 * <pre>
 * statement := "if" cond "then" statement ["else" statement] | value
 * cond      := andterm {"or" andterm}     andterm := notf {"and" notf}
 * notf      := ["not"] relation | ["not"] "(" cond ")"
 * relation  := value ("==" | "!=" | ">" | "<") value
 * value     := additive {("&lt;&lt;" | "&gt;&gt;") additive}
 * additive  := [sign] term {("+" | "-") [sign] term}
 * term      := factor {("*" | "/" | "%") factor}     factor := ["~"] operand
 * operand   := number | "[" address "]" | "elapsed" | "time" | typename "(" number ")" | "(" value ")"
 * </pre>
 */
public class ExpressionCompiler
{
    /**
     * Shared by every caller and set only after a statement parses to its end, so a syntax error
     * leaves the previous tree in place, or null before any compile has succeeded.
     */
    private static Expression compiled;

    private final String text;
    /**
     * Index of the first character not yet taken; it may point at whitespace, which peek skips
     * without moving it.
     */
    private int pos;
    /**
     * Address text of the most recent missing register; a later missing address overwrites an
     * earlier one, so the warning names the last one found.
     */
    private String missingRegister;

    private ExpressionCompiler(String text)
    {
        this.text = text;
        pos = 0;
        missingRegister = null;
    }

    /**
     * Compiles the statement; getCompiled then returns its tree. A reference to a register that
     * does not exist stores the tree and then throws an InputException starting "Warning:".
     */
    public static void compile(String statement) throws InputException
    {
        ExpressionCompiler compiler = new ExpressionCompiler(statement);
        Expression tree = compiler.statement();
        // Trailing text is rejected rather than ignored: in "1 2" value stops before "2", and this
        // reports it at character 2.
        if (compiler.peek() != null)
            throw compiler.error("unexpected '" + compiler.peek() + "'");
        compiled = tree;
        if (compiler.missingRegister != null)
            throw new InputException("Warning:No register at address [" + compiler.missingRegister + "]");
    }

    public static Expression getCompiled()
    {
        return compiled;
    }

    private Expression statement() throws InputException
    {
        // Only a statement starting with "if" may hold a condition; any other statement is a
        // single value. The branches call statement again, so in "if C1 then if C2 then 1 else 2"
        // the else belongs to the inner if.
        if (!accept("if"))
            return value();
        ConditionalExpression conditional = new ConditionalExpression(condition());
        expect("then");
        conditional.setTrueBranch(statement());
        if (accept("else"))
            conditional.setFalseBranch(statement());
        return conditional;
    }

    private LogicalAndExpression condition() throws InputException
    {
        // One node per operand of "or", linked in source order through setRight, so "x or y or z"
        // gives three nodes and the first is returned.
        LogicalAndExpression first = new LogicalAndExpression(andTerm());
        LogicalAndExpression last = first;
        while (accept("or"))
        {
            LogicalAndExpression next = new LogicalAndExpression(andTerm());
            last.setRight(next);
            last = next;
        }
        return first;
    }

    private LogicalTerm andTerm() throws InputException
    {
        // Same list shape as condition, one node per operand of "and"; condition calls this for
        // each of its operands, so "and" binds tighter than "or".
        LogicalTerm first = new LogicalTerm(notFactor());
        LogicalTerm last = first;
        while (accept("and"))
        {
            LogicalTerm next = new LogicalTerm(notFactor());
            last.setRight(next);
            last = next;
        }
        return first;
    }

    private LogicalNotExpression notFactor() throws InputException
    {
        // The "not" is taken before start is saved, so it still applies when the bracket is parsed
        // again as a value.
        boolean negate = accept("not");
        int start = pos;
        if (accept("("))
        {
            // A bracket may open a condition or a value; a value is tried when the condition fails
            try
            {
                LogicalAndExpression inner = condition();
                expect(")");
                return new LogicalNotExpression(inner, negate);
            }
            catch (InputException ie)
            {
                // Backtracking: in "([1] + 1) > 2" the inner condition reads [1] + 1, finds ")"
                // where a comparison is needed and throws; pos goes back to the bracket, and
                // relation reads "([1] + 1)" as one operand. The error from the first try is
                // dropped, so a bad statement reports the error from this second parse.
                pos = start;
            }
        }
        return new LogicalNotExpression(relation(), negate);
    }

    private ComparisonExpression relation() throws InputException
    {
        Expression operand1 = value();
        ComparisonExpression comparison;
        // There is no ">=" or "<=": ">=" is taken as ">", and then the "=" fails as an unexpected
        // operand.
        if (accept("=="))
            comparison = new EqualComparison();
        else if (accept("!="))
            comparison = new NotEqualComparison();
        else if (accept(">"))
            comparison = new GreaterThanComparison();
        else if (accept("<"))
            comparison = new LessThanComparison();
        else
            throw error("comparison expected");
        comparison.setOperands(operand1, value());
        return comparison;
    }

    private ShiftExpression value() throws InputException
    {
        // Each shift operand is a full additive expression, so shifts bind loosest among values;
        // "1 << 2 >> 3" gives the nodes 1, (<<, 2) and (>>, 3).
        ShiftExpression first = new ShiftExpression(additive());
        ShiftExpression last = first;
        String op;
        while ((op = acceptOne("<<", ">>")) != null)
        {
            ShiftExpression next = new ShiftExpression(additive());
            next.setOperator(new ShiftOperator(op));
            last.setRight(next);
            last = next;
        }
        return first;
    }

    private AdditiveExpression additive() throws InputException
    {
        // A sign may lead any term, not just the first: in "5 - -2" the first "-" is taken as the
        // operator and signedTerm takes the second as the sign of 2.
        AdditiveExpression first = signedTerm();
        AdditiveExpression last = first;
        String op;
        while ((op = acceptOne("+", "-")) != null)
        {
            AdditiveExpression next = signedTerm();
            next.setRightOperator(new SignOperator(op));
            last.setRight(next);
            last = next;
        }
        return first;
    }

    private AdditiveExpression signedTerm() throws InputException
    {
        String sign = acceptOne("+", "-");
        return new AdditiveExpression(term(), sign == null ? null : new SignOperator(sign));
    }

    private MultiplicativeExpression term() throws InputException
    {
        MultiplicativeExpression first = new MultiplicativeExpression(factor());
        MultiplicativeExpression last = first;
        String op;
        while ((op = acceptOne("*", "/", "%")) != null)
        {
            MultiplicativeExpression next = new MultiplicativeExpression(factor());
            next.setOperator(new MultiplicativeOperator(op));
            last.setRight(next);
            last = next;
        }
        return first;
    }

    private BitwiseNotExpression factor() throws InputException
    {
        // Only one "~" is allowed per factor: in "~~1" operand meets the second "~" and reports it
        // as unexpected.
        boolean complement = accept("~");
        return new BitwiseNotExpression(operand(), complement);
    }

    private Expression operand() throws InputException
    {
        String token = peek();
        if (token == null)
            throw error("value expected");
        // Any token starting with a digit is a number here; number then rejects forms such as
        // "1.2.3".
        if (Character.isDigit(token.charAt(0)))
            return new ValueExpression(number());
        if (accept("["))
        {
            int address = address();
            expect("]");
            try
            {
                // The lookup only tests that the register exists, and its result is discarded. A
                // missing register is recorded and parsing goes on, so the whole tree is still
                // built and stored before compile warns.
                Data.getRegisterByAddress(address);
            }
            catch (ValidationException ve)
            {
                missingRegister = String.valueOf(address);
            }
            return new SpecialRegisterExpression(address, false);
        }
        if (accept("elapsed"))
            return new SpecialRegisterExpression(-1, true);
        if (accept("time"))
            return new SpecialRegisterExpression(-2, true);
        // The type name takes a bracketed literal number, not an expression: "int16([1])" fails
        // with "number expected".
        String type = acceptOne("int16", "int32", "float32", "float64");
        if (type != null)
        {
            expect("(");
            double operand = number();
            expect(")");
            return new FunctionCallExpression(operand, type);
        }
        // Brackets around a value return the inner tree itself, with no node of their own;
        // bracketed conditions are handled in notFactor.
        if (accept("("))
        {
            Expression inner = value();
            expect(")");
            return inner;
        }
        throw error("unexpected '" + token + "'");
    }

    private double number() throws InputException
    {
        String token = peek();
        // The tokenizer joins only digits and dots, so "1e3" is read as 1 followed by a word, and
        // a second dot makes parseDouble fail with "invalid number".
        if (token == null || !Character.isDigit(token.charAt(0)))
            throw error("number expected");
        next();
        try
        {
            return Double.parseDouble(token);
        }
        catch (NumberFormatException nfe)
        {
            throw error("invalid number '" + token + "'");
        }
    }

    private int address() throws InputException
    {
        String token = peek();
        // Only plain digits are accepted, and the value must fit an int, so 2147483648 or more
        // gives "register address too big".
        if (token == null || !token.chars().allMatch(Character::isDigit))
            throw error("register address expected");
        next();
        try
        {
            return Integer.parseInt(token);
        }
        catch (NumberFormatException nfe)
        {
            throw error("register address too big");
        }
    }

    // ------------------------------------------------------------ tokens

    /**
     * The next token without taking it, or null at the end: a number, a word, or one of the
     * symbols.
     */
    private String peek()
    {
        // Works on a local copy of pos, so peek can be called any number of times without taking
        // the token.
        int p = pos;
        while (p < text.length() && Character.isWhitespace(text.charAt(p)))
            p++;
        if (p >= text.length())
            return null;
        int start = p;
        char c = text.charAt(p);
        if (Character.isDigit(c))
        {
            // A number runs over digits and dots, and a word over letters and digits, so keywords
            // match only as whole words: "iffy" is one word and never "if".
            while (p < text.length() && (Character.isDigit(text.charAt(p)) || text.charAt(p) == '.'))
                p++;
        }
        else if (Character.isLetter(c))
        {
            while (p < text.length() && Character.isLetterOrDigit(text.charAt(p)))
                p++;
        }
        else if (text.startsWith("<<", p) || text.startsWith(">>", p)
                 || text.startsWith("==", p) || text.startsWith("!=", p))
            p += 2;
        else
            p++;
        // Apart from the four two-character symbols, every other symbol is a single character.
        return text.substring(start, p);
    }

    private void next()
    {
        String token = peek();
        // Only whitespace lies between pos and the token found by peek, so the first match from
        // pos is that token; every caller first makes sure peek returned a token.
        pos = text.indexOf(token, pos) + token.length();
    }

    private boolean accept(String token)
    {
        // Compares whole tokens, so accept(">") is false when the next token is ">>".
        if (!token.equals(peek()))
            return false;
        next();
        return true;
    }

    private String acceptOne(String... tokens)
    {
        // Tries the tokens in order and takes the first that matches; null means nothing was taken
        // and pos has not moved.
        for (String token : tokens)
            if (accept(token))
                return token;
        return null;
    }

    private void expect(String token) throws InputException
    {
        if (!accept(token))
            throw error("'" + token + "' expected");
    }

    private InputException error(String message)
    {
        String found = peek();
        // The position is one-based and counts from just after the last token taken: for "[5" the
        // missing "]" gives "Syntax error at character 3: ']' expected at end of statement".
        return new InputException("Syntax error at character " + (pos + 1) + ": " + message
                                  + (found == null ? " at end of statement" : ""));
    }
}
