package oracle.ocvs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The byte streams to and from a cvs server. Protocol lines end in a bare "\n". Writes are
 * buffered and reach the server before any read waits for its answer.
 */
public class OCVSConnection
{
    private final InputStream  _in;
    private final OutputStream _out;
    private final OutputStream _log;
    private boolean            _logging;

    /**
     * @param log
     *      where the traffic is copied once logging starts, or null for no log
     */
    public OCVSConnection( final InputStream in, final OutputStream out, final OutputStream log )
    {
        _in = new LogInputStream( new BufferedInputStream( in ) );
        _out = new LogOutputStream( new BufferedOutputStream( out ) );
        _log = log;
    }

    /**
     * Copies the traffic from now on to the log, if there is one.
     */
    public void startLogging()
    {
        _logging = ( null != _log );
    }

    public void writeLine( final String line )
        throws IOException
    {
        write( line );
        writeLine();
    }

    public void writeLine()
        throws IOException
    {
        _out.write( '\n' );
    }

    public void write( final String s )
        throws IOException
    {
        write( s.getBytes() );
    }

    public void write( final byte[] b )
        throws IOException
    {
        _out.write( b );
    }

    public String readLine()
        throws IOException
    {
        return new String( readLineBytes() );
    }

    /**
     * @return the next line from the server, without its "\n"
     */
    public byte[] readLineBytes()
        throws IOException
    {
        _out.flush();
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while( ( c = _in.read() ) != '\n' )
        {
            if( c < 0 )
            {
                throw new EOFException( "The server closed the connection" );
            }
            line.write( c );
        }
        return line.toByteArray();
    }

    /**
     * The very stream that the line reads use.
     */
    public InputStream getInputStream()
        throws IOException
    {
        _out.flush();
        return _in;
    }

    /**
     * The stream that the writes go to. Closing it only flushes it: the connection stays open.
     */
    public OutputStream getOutputStream()
    {
        return _out;
    }

    /**
     * Copies len bytes from the server to os.
     */
    public void pipeInput( final OutputStream os, final long len )
        throws IOException
    {
        if( pipeStream( getInputStream(), os, len ) < len )
        {
            throw new EOFException( "The server closed the connection" );
        }
    }

    /**
     * Copies len bytes from is to the server.
     */
    public void pipeOutput( final InputStream is, final long len )
        throws IOException
    {
        if( pipeStream( is, _out, len ) < len )
        {
            throw new EOFException( "The input ended before " + len + " bytes" );
        }
    }

    /**
     * Copies up to len bytes, fewer where is ends first.
     *
     * @return the number of bytes copied
     */
    public static long pipeStream( final InputStream is, final OutputStream os, final long len )
        throws IOException
    {
        final byte[] buffer = new byte[ 8192 ];
        long copied = 0;
        int n;
        while( copied < len &&
               ( n = is.read( buffer, 0, (int)Math.min( buffer.length, len - copied ) ) ) >= 0 )
        {
            os.write( buffer, 0, n );
            copied += n;
        }
        return copied;
    }

    private void log( final byte[] b, final int off, final int len )
        throws IOException
    {
        if( _logging && len > 0 )
        {
            _log.write( b, off, len );
        }
    }

    private class LogInputStream
        extends FilterInputStream
    {
        LogInputStream( final InputStream in )
        {
            super( in );
        }

        public int read()
            throws IOException
        {
            final int c = super.read();
            if( c >= 0 && _logging )
            {
                log( new byte[]{ (byte)c }, 0, 1 );
            }
            return c;
        }

        public int read( final byte[] b, final int off, final int len )
            throws IOException
        {
            final int n = super.read( b, off, len );
            log( b, off, n );
            return n;
        }
    }

    private class LogOutputStream
        extends FilterOutputStream
    {
        LogOutputStream( final OutputStream out )
        {
            super( out );
        }

        public void write( final int c )
            throws IOException
        {
            write( new byte[]{ (byte)c }, 0, 1 );
        }

        public void write( final byte[] b, final int off, final int len )
            throws IOException
        {
            out.write( b, off, len );
            log( b, off, len );
        }

        public void close()
            throws IOException
        {
            flush();
        }
    }
}
