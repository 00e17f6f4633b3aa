/*
 * Drives OCVSSession in two ways. Some tests run a real "cvs server" process against a repository
 * made by "cvs init" in a temp folder, logging the traffic to _log. The others use in-memory
 * streams and compare the written bytes with the expected protocol text. initRepository,
 * startSession and ESSENTIAL are also used by the SSH connector test.
 */
package oracle.ocvs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OCVSSession against a real "cvs server" process, and on in-memory streams.
 */
public class OCVSSessionTest
{
    /**
     * These are the response names the working sessions register. The test that leaves out
     * "Checked-in" expects no request to be valid afterwards and a compression level of 0.
     */
    static final String[] ESSENTIAL = { "Valid-requests", "Checked-in", "Updated", "Merged", "Removed" };

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private final ByteArrayOutputStream _log = new ByteArrayOutputStream();
    private Process _server;
    private File _repository;

    /**
     * Makes a repository with "cvs init" in dir.
     */
    static File initRepository( final File dir )
        throws Exception
    {
        final File repository = new File( dir, "repo" );
        // An exit code of 0 from "cvs init" is the only check that the repository was made under
        // dir/repo.
        assertEquals( 0, new ProcessBuilder( "cvs", "-d", repository.getPath(), "init" ).start().waitFor() );
        return repository;
    }

    static OCVSSession startSession( final OCVSConnection connection, final OCVSRoot root,
                                     final String[] responses, final int compressionLevel )
        throws Exception
    {
        final OCVSResponseRegistry registry = new OCVSResponseRegistry();
        for( final String response : responses )
        {
            registry.registerResponse( response );
        }
        // The registry and the compression level are set before sendRootEtCetera. The handshake
        // test finds the registered names in the logged Valid-responses line, and finds the level
        // still set afterwards.
        final OCVSSession session = new OCVSSession( null, new File( "." ), root, connection );
        session.setResponseRegistry( registry );
        session.setCompressionLevel( compressionLevel );
        session.sendRootEtCetera();
        return session;
    }

    private OCVSSession startLocalSession( final String[] responses )
        throws Exception
    {
        _repository = initRepository( _tmp.getRoot() );
        // The server gets no -d option: the repository is named only by the root that the session
        // sends.
        _server = new ProcessBuilder( "cvs", "server" ).start();
        return startSession( new OCVSConnection( _server.getInputStream(), _server.getOutputStream(), _log ),
                             new OCVSRoot( _repository.getPath() ), responses, 6 );
    }

    private OCVSSession startWireSession( final ByteArrayOutputStream wire )
    {
        // The input is empty, so any read would end in an EOFException. These tests only write and
        // then flush. The root is null and there is no log.
        return new OCVSSession( null, _tmp.getRoot(), null,
                                new OCVSConnection( new ByteArrayInputStream( new byte[ 0 ] ), wire, null ) );
    }

    @After
    public void stopServer()
    {
        // _server stays null for the in-memory tests.
        if( null != _server )
        {
            _server.destroy();
        }
    }

    private File write( final String name, final String text )
        throws Exception
    {
        // The text is encoded with the platform's default charset.
        return Files.write( new File( _tmp.getRoot(), name ).toPath(), text.getBytes() ).toFile();
    }

    /**
     * @return the first line that is not an M or E line
     */
    private static String skipMessages( final OCVSSession session )
        throws Exception
    {
        String line;
        // The loop body is empty: the condition itself reads and drops the M and E lines.
        while( ( line = session.receiveLine() ).startsWith( "M " ) || line.startsWith( "E " ) )
        {
        }
        return line;
    }

    @Test
    public void handshakeTakesServerRequestsByWholeNameAndKeepsGzip()
        throws Exception
    {
        final OCVSSession session = startLocalSession( ESSENTIAL );
        assertTrue( session.isRequestValid( "Is-modified" ) );
        // "Is-mod" is a prefix of a valid request, yet it must not count as valid.
        assertFalse( session.isRequestValid( "Is-mod" ) );
        assertEquals( 6, session.getCompressionLevel() );
        final String log = _log.toString();
        // The registered names must follow "ok error M E" in the first logged line.
        assertTrue( log, log.startsWith( "Valid-responses ok error M E Valid-requests Checked-in" ) );
        assertTrue( log, log.contains( "\nValid-requests Root " ) );
    }

    @Test
    public void handshakeWithoutAnEssentialResponseGoesOnWithNothingValid()
        throws Exception
    {
        final OCVSSession session = startLocalSession( new String[]{ "Valid-requests", "Updated", "Merged", "Removed" } );
        assertFalse( session.isRequestValid( "Root" ) );
        assertEquals( 0, session.getCompressionLevel() );
    }

    @Test
    public void importThenReadOnlyCheckoutKeepsBytesInStep()
        throws Exception
    {
        final OCVSSession session = startLocalSession( ESSENTIAL );
        final File small = write( "small.txt", "short\n" );
        // big.txt is 3 × 58 = 174 bytes and small.txt is 6 bytes. The log checks below expect the
        // big file to be sent compressed and the small one as plain text.
        final File big = write( "big.txt", "a line of text, repeated until the file is over 100 bytes\n".repeat( 3 ) );
        for( final String argument : new String[]{ "-m", "message", "mod", "vendor", "start" } )
        {
            session.sendArgument( argument );
        }
        // The local top directory "" maps to repo/mod, the module that import creates.
        session.sendDirectory( "", _repository.getPath() + "/mod" );
        session.sendModified( small, OCVSSession.FTYPE_TEXT );
        session.sendModified( big, OCVSSession.FTYPE_TEXT );
        session.sendRequest( "import" );
        assertEquals( "ok", skipMessages( session ) );

        // With the global -r option the checkout is expected to give read-only files. This shows
        // as the mode u=r,g=r,o=r and as OWNER_WRITE missing below.
        session.sendGlobalOption( "-r" );
        session.sendArgument( "mod" );
        session.sendDirectory( "", _repository.getPath() );
        session.sendRequest( "co" );
        final Map<String, File> received = new HashMap<>();
        String line;
        // Each "Updated" response is followed by the repository path, an entry line that is
        // skipped, and then the mode, size and contents that receiveModeFile reads.
        while( ( line = skipMessages( session ) ).startsWith( "Updated " ) )
        {
            final String repositoryFile = session.receiveLine();
            session.receiveLine();
            // The files are keyed by bare name, because the repository path also contains the
            // repository directory.
            received.put( new File( repositoryFile ).getName(), session.receiveModeFile( OCVSSession.FTYPE_TEXT ) );
        }
        assertEquals( "ok", line );
        for( final File sent : new File[]{ small, big } )
        {
            final File file = received.get( sent.getName() );
            assertArrayEquals( Files.readAllBytes( sent.toPath() ), Files.readAllBytes( file.toPath() ) );
            assertFalse( Files.getPosixFilePermissions( file.toPath() ).contains( PosixFilePermission.OWNER_WRITE ) );
        }
        final String log = _log.toString( "ISO-8859-1" );
        // The "z" after the mode line marks a compressed size: big.txt goes out compressed even
        // when it is sent as Modified.
        assertTrue( log.contains( "Modified big.txt\nu=rw,g=rw,o=r\nz" ) );
        // small.txt comes back with its plain size 6 and its text "short\n".
        assertTrue( log.contains( "u=r,g=r,o=r\n6\nshort\n" ) );
        assertTrue( log.contains( "u=r,g=r,o=r\nz" ) );
    }

    @Test
    public void argumentFormsSplitLinesDifferently()
        throws Exception
    {
        final ByteArrayOutputStream wire = new ByteArrayOutputStream();
        final OCVSSession session = startWireSession( wire );
        session.sendArgument( "a\r\nb".getBytes() );
        session.sendArgument( "a\r\nb" );
        session.getConnection().getOutputStream().flush();
        // The byte form ends a line at "\r" and at "\n" alike, so "a\r\nb" becomes "a", "" and
        // "b". The string form treats CRLF as one break and gives only "a" and "b".
        assertEquals( "Argument a\nArgumentx \nArgumentx b\nArgument a\nArgumentx b\n", wire.toString() );
    }

    @Test
    public void isModifiedFallsBackToModifiedWithoutServerSupport()
        throws Exception
    {
        final ByteArrayOutputStream wire = new ByteArrayOutputStream();
        final OCVSSession session = startWireSession( wire );
        // "Is-modified" is missing from the valid requests, so the test expects a Modified request
        // carrying the mode line, the size 6 and the contents.
        session.setValidRequests( "Root Modified" );
        session.sendIsModified( write( "f.txt", "hello\n" ), OCVSSession.FTYPE_TEXT );
        session.getConnection().getOutputStream().flush();
        assertEquals( "Modified f.txt\nu=rw,g=rw,o=r\n6\nhello\n", wire.toString() );
    }

    @Test
    public void serverEolFileTurnsCrlfIntoLf()
        throws Exception
    {
        final File converted = OCVSFileUtil.createServerEOLFile( write( "crlf.txt", "a\r\nb\rc\r\n" ) );
        // Only CRLF pairs change: the lone "\r" in "b\rc" stays as it is.
        assertEquals( "a\nb\rc\n", new String( Files.readAllBytes( converted.toPath() ) ) );
    }
}
