package oracle.ocvs;

/**
 * A failure that the cvs server reports in answer to a request.
 */
public class OCVSException
    extends Exception
{
    public OCVSException( final String message )
    {
        super( message );
    }
}
