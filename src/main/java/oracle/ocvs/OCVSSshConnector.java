package oracle.ocvs;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the connection of an ext root: an SSH login through OCVSUserInfo, with the user's default
 * keys that exist, then "cvs server" on an exec channel.
 */
public final class OCVSSshConnector
{
    private OCVSSshConnector()
    {
    }

    /**
     * @param noPassphrase
     *      reuse the password cached for the root's user and host without a prompt, and decline
     *      passphrases
     * @param log
     *      the connection's traffic log, or null
     * @exception IOException
     *      If the login fails or is cancelled, or a communications error occurs
     */
    public static OCVSConnection connect( final OCVSRoot root, final OCVSProcessIO io,
                                          final boolean noPassphrase, final OutputStream log )
        throws IOException
    {
        final OCVSUserInfo userInfo = new OCVSUserInfo( root.getUser() + '@' + root.getHost(), io );
        userInfo.setNoPassphrase( noPassphrase );
        try
        {
            final JSch jsch = new JSch();
            for( final String name : new String[]{ "id_rsa", "id_ecdsa", "id_ed25519" } )
            {
                final File key = new File( new File( System.getProperty( "user.home" ), ".ssh" ), name );
                if( key.exists() )
                {
                    jsch.addIdentity( key.getPath() );
                }
            }
            final Session session = jsch.getSession( root.getUser(), root.getHost(), root.getPort() );
            session.setUserInfo( userInfo );
            session.setDaemonThread( true );
            session.connect();
            userInfo.cachePassword();

            final ChannelExec channel = (ChannelExec)session.openChannel( "exec" );
            channel.setCommand( "cvs server" );
            final InputStream in = channel.getInputStream();
            final OutputStream out = channel.getOutputStream();
            channel.connect();
            return new OCVSConnection( in, out, log );
        }
        catch( final JSchException e )
        {
            throw new IOException( e.getMessage(), e );
        }
    }
}
