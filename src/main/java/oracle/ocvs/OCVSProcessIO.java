package oracle.ocvs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * The process's own streams (System.in and System.out for a console), and a prompter that asks
 * on them.
 */
public class OCVSProcessIO
{
    final PrintStream            _out;
    private final BufferedReader _in;
    private final Prompter       _prompter = new Prompter();

    public OCVSProcessIO( final InputStream in, final PrintStream out )
    {
        _in = new BufferedReader( new InputStreamReader( in ) );
        _out = out;
    }

    public Prompter getPrompter()
    {
        return _prompter;
    }

    /**
     * Prints each message on the process's output and reads the answer from its input.
     */
    public class Prompter
    {
        /**
         * @return the answered line, or null at the end of input
         */
        public char[] promptSsh2Password( final String message )
            throws IOException
        {
            _out.print( message + ": " );
            _out.flush();
            final String line = _in.readLine();
            return ( null != line ) ? line.toCharArray() : null;
        }

        public char[] promptSsh2Passphrase( final String message )
            throws IOException
        {
            return promptSsh2Password( message );
        }

        public boolean promptSsh2YesNo( final String message )
            throws IOException
        {
            final char[] answer = promptSsh2Password( message + " (yes/no)" );
            return null != answer && "yes".equalsIgnoreCase( new String( answer ).trim() );
        }
    }
}
