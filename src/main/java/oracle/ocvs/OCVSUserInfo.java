/*
 * Supplies JSch with SSH credentials and answers its prompts through the prompter of an
 * OCVSProcessIO. cachePassword saves the last password entered under the user id in a map shared
 * by all instances. After setNoPassphrase(true), promptPassword reuses that cached password before
 * asking, and promptPassphrase declines without asking.
 */
package oracle.ocvs;

import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class OCVSUserInfo implements UserInfo
{
    /**
     * Static, so a cached password outlives the instance that stored it; entries are keyed by the
     * user id object.
     */
    private static final transient Map _passwords = new HashMap(); // <Object, char[]>

    private final Object          _userId;
    private final OCVSProcessIO      _io;
    private char[]                _passphrase;
    private char[]                _password;
    private boolean               _noPassphrase;

    OCVSUserInfo( final Object userId, final OCVSProcessIO io )
    {
        _userId = userId;
        _io = io;
    }

    public String getPassphrase()
    {
        // Throws NullPointerException if no passphrase has been obtained.
        return new String( _passphrase );
    }

    public String getPassword()
    {
        return new String( _password );
    }

    void cachePassword()
    {
        if( null != _password )
        {
            _passwords.put( _userId, _password );
        }
    }

    void setNoPassphrase( final boolean noPassphrase )
    {
        _noPassphrase = noPassphrase;
    }

    public boolean promptPassword( final String message )
    {
        if( _noPassphrase )
        {
            _password = (char[])_passwords.get( _userId );
            if( null != _password )
            {
                return true;
            }
        }
        try
        {
            // Cleared first so that an IOException from the prompter leaves null and the method
            // returns false.
            _password = null;
            _password = _io.getPrompter().promptSsh2Password( message );
        }
        catch( final IOException ioe )
        {
            ioe.printStackTrace();
        }
        return ( null != _password );
    }

    public boolean promptPassphrase( final String message )
    {
        if( _noPassphrase )
        {
            return false;
        }
        try
        {
            _passphrase = null;
            _passphrase = _io.getPrompter().promptSsh2Passphrase( message );
        }
        catch( final IOException ioe )
        {
            ioe.printStackTrace();
        }
        return ( null != _passphrase );
    }

    public boolean promptYesNo( final String message )
    {
        try
        {
            // A prompter IOException is printed and counts as "no".
            return _io.getPrompter().promptSsh2YesNo( message );
        }
        catch( final IOException ioe )
        {
            ioe.printStackTrace();
        }
        return false;
    }

    public void showMessage( final String message )
    {
        _io._out.println( message );
    }
}
