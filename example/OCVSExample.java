import java.io.File;
import java.nio.file.Files;

import oracle.ocvs.OCVSConnection;
import oracle.ocvs.OCVSResponseRegistry;
import oracle.ocvs.OCVSRoot;
import oracle.ocvs.OCVSSession;

/**
 * Plays the library's caller: runs "cvs server" on a local repository, imports the files named
 * on the command line into a module, then checks the module out in the same session and prints
 * each file that comes back. The traffic is logged on standard error.
 *
 * java -cp target/classes example/OCVSExample.java REPO MODULE FILE...
 */
public class OCVSExample
{
    public static void main( final String[] args )
        throws Exception
    {
        final Process server = new ProcessBuilder( "cvs", "server" ).start();
        final OCVSConnection connection =
            new OCVSConnection( server.getInputStream(), server.getOutputStream(), System.err );
        final OCVSResponseRegistry registry = new OCVSResponseRegistry();
        for( final String response : new String[]{ "Valid-requests", "Checked-in", "Updated", "Merged", "Removed" } )
        {
            registry.registerResponse( response );
        }
        final OCVSSession session = new OCVSSession( null, new File( "." ), new OCVSRoot( args[ 0 ] ), connection );
        session.setResponseRegistry( registry );
        session.setCompressionLevel( 6 );
        session.sendRootEtCetera();

        session.sendArgument( "-m" );
        session.sendArgument( "Imported by OCVSExample" );
        session.sendArgument( args[ 1 ] );
        session.sendArgument( "vendor" );
        session.sendArgument( "start" );
        session.sendDirectory( "", args[ 0 ] + "/" + args[ 1 ] );
        for( int i = 2; i < args.length; i++ )
        {
            session.sendModified( new File( args[ i ] ), OCVSSession.FTYPE_TEXT );
        }
        session.sendRequest( "import" );
        printResponses( session );

        session.sendArgument( args[ 1 ] );
        session.sendDirectory( "", args[ 0 ] );
        session.sendRequest( "co" );
        printResponses( session );
        server.destroy();
    }

    /**
     * Prints the server's M and E lines and each updated file, up to the closing ok or error.
     */
    private static void printResponses( final OCVSSession session )
        throws Exception
    {
        String line;
        while( !( line = session.receiveLine() ).equals( "ok" ) && !line.startsWith( "error" ) )
        {
            if( line.startsWith( "Updated " ) )
            {
                final String repositoryFile = session.receiveLine();
                session.receiveLine(); // the entry line
                final File file = session.receiveModeFile( OCVSSession.FTYPE_TEXT );
                System.out.println( "--- " + repositoryFile );
                System.out.print( new String( Files.readAllBytes( file.toPath() ) ) );
            }
            else
            {
                System.out.println( line );
            }
        }
        System.out.println( line );
    }
}
