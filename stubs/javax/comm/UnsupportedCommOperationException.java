// Stand-in for the Java Communications API (javax.comm), which no package registry serves.
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
    public UnsupportedCommOperationException()
    {
    }

    public UnsupportedCommOperationException(String message)
    {
        super(message);
    }
}
