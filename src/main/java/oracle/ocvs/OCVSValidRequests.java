package oracle.ocvs;

import java.io.IOException;
import java.text.ParseException;

/**
 * The valid-requests request: hands the server's list to the session, and reads the answer
 * through its closing "ok" or "error" line.
 */
public class OCVSValidRequests
{
    public void executeRequest( final OCVSSession session )
        throws IOException, OCVSException, ParseException
    {
        session.sendRequest( "valid-requests" );
        while( true )
        {
            final String line = session.receiveLine();
            if( line.equals( "ok" ) )
            {
                return;
            }
            else if( line.startsWith( "error" ) )
            {
                throw new OCVSException( line.substring( 5 ).trim() );
            }
            else if( line.startsWith( "Valid-requests " ) )
            {
                session.setValidRequests( line.substring( 15 ) );
            }
            else if( !line.startsWith( "M " ) && !line.startsWith( "E " ) )
            {
                throw new ParseException( line, 0 );
            }
        }
    }
}
