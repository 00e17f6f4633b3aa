package oracle.ocvs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.security.PublicKey;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Ext roots over SSH, with Apache MINA SSHD on 127.0.0.1 running the real "cvs server".
 */
public class OCVSSshConnectorTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private SshServer _sshd;
    private String    _home;
    private PublicKey _userKey;

    /**
     * Points user.home at a temp folder, so that keys of the machine's own user take no part.
     */
    @Before
    public void startSshd()
        throws IOException
    {
        _home = System.getProperty( "user.home" );
        // user.home is redirected before any connection is made, because the connector looks for
        // keys under user.home/.ssh. stopSshd restores the saved value.
        System.setProperty( "user.home", _tmp.newFolder( "home" ).getPath() );
        _sshd = SshServer.setUpDefaultServer();
        _sshd.setHost( "127.0.0.1" );
        // Port 0 lets the system choose a free port, which root() reads back with getPort.
        _sshd.setPort( 0 );
        _sshd.setKeyPairProvider( new SimpleGeneratorHostKeyProvider() );
        // Any user name is accepted with the password "secret".
        _sshd.setPasswordAuthenticator( ( user, password, session ) -> "secret".equals( password ) );
        // _userKey is set only by the key test.
        _sshd.setPublickeyAuthenticator( ( user, key, session ) -> KeyUtils.compareKeys( _userKey, key ) );
        _sshd.setCommandFactory( new ProcessShellCommandFactory() );
        _sshd.start();
    }

    @After
    public void stopSshd()
        throws IOException
    {
        _sshd.stop( true );
        System.setProperty( "user.home", _home );
    }

    private OCVSRoot root( final String user )
        throws Exception
    {
        return new OCVSRoot( ":ext:" + user + "@127.0.0.1:" + _sshd.getPort() +
                             OCVSSessionTest.initRepository( _tmp.newFolder() ).getPath() );
    }

    private static OCVSConnection connect( final OCVSRoot root, final String input,
                                           final boolean noPassphrase, final ByteArrayOutputStream out )
        throws IOException
    {
        // The input lines answer the prompts in order: first the host-key yes/no question, then a
        // password or a passphrase. The autoflushing PrintStream records each prompt in out.
        final OCVSProcessIO io = new OCVSProcessIO( new ByteArrayInputStream( input.getBytes() ), new PrintStream( out, true ) );
        return OCVSSshConnector.connect( root, io, noPassphrase, null );
    }

    @Test
    public void loginRunsCvsServerThenReusesTheCachedPassword()
        throws Exception
    {
        final OCVSRoot root = root( "alice" );
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // "yes" accepts the unknown host key and "secret" answers the password prompt.
        OCVSSession session = OCVSSessionTest.startSession( connect( root, "yes\nsecret\n", false, out ), root,
                                                            OCVSSessionTest.ESSENTIAL, 0 );
        assertTrue( session.isRequestValid( "Root" ) );
        assertTrue( out.toString(), out.toString().contains( "(yes/no)" ) );
        assertTrue( out.toString(), out.toString().contains( "Password" ) );

        final ByteArrayOutputStream again = new ByteArrayOutputStream();
        // Only the host-key answer is given. With noPassphrase set, the test expects the password
        // cached by the first login to be reused with no Password prompt.
        session = OCVSSessionTest.startSession( connect( root, "yes\n", true, again ), root,
                                                OCVSSessionTest.ESSENTIAL, 0 );
        assertTrue( session.isRequestValid( "Root" ) );
        assertFalse( again.toString(), again.toString().contains( "Password" ) );
    }

    @Test
    public void wrongPasswordFailsAndLeavesNothingToReuse()
        throws Exception
    {
        final OCVSRoot root = root( "bob" );
        // The first input fails on a wrong password. The second sets noPassphrase for bob, who has
        // never logged in successfully, so no cached password exists to reuse.
        for( final String input : new String[]{ "yes\nwrong\n", "yes\n" } )
        {
            try
            {
                connect( root, input, input.equals( "yes\n" ), new ByteArrayOutputStream() );
                fail( "logged in with " + input );
            }
            catch( final IOException expected )
            {
            }
        }
    }

    @Test
    public void loginWithTheUsersKeyAsksItsPassphraseUnlessNoPassphraseIsSet()
        throws Exception
    {
        final File ssh = new File( System.getProperty( "user.home" ), ".ssh" );
        assertTrue( ssh.mkdir() );
        final KeyPair key = KeyPair.genKeyPair( new JSch(), KeyPair.RSA, 2048 );
        // The key is written as user.home/.ssh/id_rsa, a name the connector looks for, encrypted
        // with "pass phrase". Its public blob becomes _userKey so that the server accepts it.
        key.writePrivateKey( new File( ssh, "id_rsa" ).getPath(), "pass phrase".getBytes() );
        _userKey = new ByteArrayBuffer( key.getPublicKeyBlob() ).getRawPublicKey();

        final OCVSRoot root = root( "carol" );
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final OCVSSession session = OCVSSessionTest.startSession( connect( root, "yes\npass phrase\n", false, out ), root,
                                                                  OCVSSessionTest.ESSENTIAL, 0 );
        assertTrue( session.isRequestValid( "Root" ) );
        assertTrue( out.toString(), out.toString().contains( "Passphrase" ) );
        // No Password prompt is expected, so the login must have gone through the key once the
        // passphrase was given.
        assertFalse( out.toString(), out.toString().contains( "Password" ) );

        final ByteArrayOutputStream declined = new ByteArrayOutputStream();
        try
        {
            // noPassphrase declines the passphrase, so the key cannot be used and the login is
            // expected to fail.
            connect( root, "yes\n", true, declined );
            fail( "logged in without the passphrase" );
        }
        catch( final IOException expected )
        {
        }
        // The passphrase is declined without any prompt being shown.
        assertFalse( declined.toString(), declined.toString().contains( "Passphrase" ) );
    }
}
