/*
 * Checked exception for management errors; each of its four constructors only forwards an optional
 * message and cause to the matching Exception constructor.
 */
package solbelor.navigation;

public class ManagmentException extends Exception
{

    private static final long serialVersionUID = -6455246488619827435L;

    public ManagmentException()
    {
        super();
    }

    public ManagmentException(String message)
    {
        super(message);
    }

    public ManagmentException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ManagmentException(Throwable cause)
    {
        super(cause);
    }

}
