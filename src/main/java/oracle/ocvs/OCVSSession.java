/*
 * Holds the state of one session with a cvs server and turns each protocol request into lines
 * written to an OCVSConnection. A response registry must be set before sendRootEtCetera, which
 * announces the responses this client handles, runs an OCVSValidRequests exchange, sends Root and
 * then negotiates case folding and gzip according to the stored valid-request list. Later requests
 * such as Argument, Directory, Entry and Modified go out over the same connection. File contents
 * travel as a size line followed by raw or gzip bytes; text files are converted between platform
 * and server line endings through temporary files. The compression level is shared state:
 * sendRootEtCetera may reset it, and sendFile picks its format from it.
 */
package oracle.ocvs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Manages a session with a cvs server
 */
public class OCVSSession
{
    /**
     * Type codes taken by sendModified, sendIsModified, receiveModeFile and receiveFile; only
     * FTYPE_TEXT triggers line-ending conversion, and any other value is treated as binary.
     */
    public static final int FTYPE_TEXT = 0;
    public static final int FTYPE_BINARY = 1;

    private final OCVSSessionIO      _io;
    private final File               _dir;
    private final OCVSRoot             _root;
    private final OCVSConnection       _connection;

    private OCVSResponseRegistry     _responseRegistry;
    /**
     * Values above zero make sendFile use gzip; sendRootEtCetera forces this to 0 when the server
     * does not list gzip-file-contents.
     */
    private int                     _compressionLevel;
    private boolean                 _noExecDisk;
    private boolean                 _noConvertEols;
    private String                  _charsetName;
    /**
     * Stored with a space at each end by setValidRequests, so that isRequestValid can match whole
     * space-separated names.
     */
    private String                  _validRequests;
    private Date                    _modTime;
    /**
     * Created on the first addModuleExpansion call; null means nothing has been added.
     */
    private Collection              _moduleExpansions;

    private Collection              _wrappers;
    private OCVSIgnorePatternList      _ignorePatternList;

    public OCVSSession(final OCVSSessionIO io, final File dir, final OCVSRoot root,
                      final OCVSConnection connection)
    {
        _io = io;
        _dir = dir;
        _root = root;
        _connection = connection;
    }

    public OCVSSessionIO getSessionIO()
    {
        return _io;
    }

    public File getWorkingDirectory()
    {
        return _dir;
    }

    public OCVSRoot getRoot()
    {
        return _root;
    }

    public OCVSConnection getConnection()
    {
        return _connection;
    }

    public void setResponseRegistry( final OCVSResponseRegistry responseRegistry )
    {
        _responseRegistry = responseRegistry;
    }

    public OCVSResponseRegistry getResponseRegistry()
    {
        return _responseRegistry;
    }

    public void setCompressionLevel( final int compressionLevel )
    {
        _compressionLevel = compressionLevel;
    }

    public int getCompressionLevel()
    {
        return _compressionLevel;
    }

    public void setNoExecDisk( final boolean noExecDisk )
    {
        _noExecDisk = noExecDisk;
    }

    public boolean isNoExecDisk()
    {
        return _noExecDisk;
    }

    public void setNoConvertEOLs( final boolean noConvertEols )
    {
        _noConvertEols = noConvertEols;
    }

    public boolean isNoConvertEOLs()
    {
        return _noConvertEols;
    }

    public void setEncoding( final String charsetName )
    {
        _charsetName = charsetName;
    }

    public String getEncoding()
    {
        return _charsetName;
    }

    public boolean isRequestValid( final String id )
    {
        // Returns false until setValidRequests has been called. Because both the list and the id
        // are padded with spaces, a list of "Root Case gzip-file-contents" is stored as " Root
        // Case gzip-file-contents " and matches " Case " but not " gzip ".
        return _validRequests != null && _validRequests.indexOf( ' ' + id + ' ' ) >= 0;
    }

    public void setWrappers( final Collection wrappers )
    {
        _wrappers = wrappers;
    }

    public Collection getWrappers()
    {
        return _wrappers;
    }

    public void setIgnorePatternList( final OCVSIgnorePatternList ignorePatternList )
    {
        _ignorePatternList = ignorePatternList;
    }

    public OCVSIgnorePatternList getIgnorePatternList()
    {
        return _ignorePatternList;
    }

    public void setValidRequests( final String validRequests )
    {
        _validRequests = ' ' + validRequests + ' ';
    }

    public void setModTime( final Date modTime )
    {
        _modTime = modTime;
    }

    public Date getModTime()
    {
        return _modTime;
    }

    public void addModuleExpansion( final String moduleExpansion )
    {
        if( null == _moduleExpansions )
        {
            _moduleExpansions = new ArrayList();
        }
        _moduleExpansions.add( moduleExpansion );
    }

    public String[] getModuleExpansions()
    {
        // Returns an empty array rather than null when no expansion was added, and builds a new
        // array on each call.
        return
            ( null != _moduleExpansions ) ?
            (String[])_moduleExpansions.toArray( new String[ 0 ] ) : new String[ 0 ];
    }

    /**
     * Send an initial set of requests to the cvs server
     * (Root, Valid-responses, etc.)
     *
     * @exception IOException
     *      If a communications error occurs
     */
    public void sendRootEtCetera()
        throws IOException
    {
        _connection.startLogging();

        // createResponseList reads the response registry, so setResponseRegistry must have been
        // called first.
        _connection.writeLine( "Valid-responses " + createResponseList() );

        // OCVSException and ParseException from this exchange are swallowed, so the session goes
        // on with whatever valid-request list is stored; if none is, the Case and gzip checks
        // below both fail.
        try { new OCVSValidRequests().executeRequest( this ); } catch( OCVSException e ) {} catch( ParseException e ) {}

        _connection.writeLine( "UseUnchanged" );

        _connection.writeLine( "Root " + _root.getRepository() );

        // Case is sent only when the local file system ignores case and the server lists the
        // request.
        if( !OCVSFileUtil.isFileSystemCaseSensitive() &&
            isRequestValid( "Case" ) )
        {
            _connection.writeLine( "Case" );
        }
        if( _compressionLevel > 0 &&
            isRequestValid( "gzip-file-contents" ) )
        {
            _connection.writeLine( "gzip-file-contents " +
                                  Integer.toString( _compressionLevel ) );
        }
        else
        {
            // Dropping the level to zero makes sendFile send plain data the server can read; a
            // level set before this call survives only if the server accepts gzip.
            _compressionLevel = 0;
        }
    }

    public void sendGlobalOption( final String option )
        throws IOException
    {
        _connection.writeLine( "Global_option " + option );
    }

    public void sendArgument( final byte[] argument )
        throws IOException
    {
        // Splits the bytes at every CR or LF: the first segment goes as Argument and each later
        // one as Argumentx, each ended by writeLine. For the bytes "a\r\nb" it sends "Argument a",
        // an empty "Argumentx " for the gap between CR and LF, then "Argumentx b"; an empty array
        // sends one "Argument " line.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String request = "Argument ";
        int i = 0;
        while( true )
        {
            if( i >= argument.length|| argument[ i ] == '\r' || argument[ i ] == '\n' )
            {
                _connection.write( request );
                _connection.write( baos.toByteArray() );
                _connection.writeLine();

                baos.reset();

                if( i >= argument.length )
                {
                    break;
                }
                else
                {
                    request = "Argumentx ";
                }
            }
            else
            {
                baos.write( argument[ i ] );
            }
            i++;
        }
    }

    public void sendArgument( String argument )
        throws IOException
    {
        if( argument.indexOf( '\r' ) >= 0 || argument.indexOf( '\n' ) >= 0 )
        {
            // BufferedReader counts CR, LF or CRLF as a single break, so "a\r\nb" sends just
            // "Argument a" and "Argumentx b". The first line has no breaks, so the recursive call
            // takes the single-line branch.
            BufferedReader br = new BufferedReader( new StringReader( argument ) );
            sendArgument( br.readLine() );
            while( ( argument = br.readLine() ) != null )
            {
                _connection.writeLine( "Argumentx " + argument );
            }
        }
        else
        {
            _connection.writeLine( "Argument " + argument );
        }
    }

    public void sendDirectory( String localDir, final String remoteDir )
        throws IOException
    {
        if( localDir.length() <= 0 )
        {
            // An empty local name becomes "." so the Directory request always names a directory.
            localDir = ".";
        }
        _connection.writeLine( "Directory " + localDir );
        // The remote repository path follows on its own line.
        _connection.writeLine( remoteDir );
    }

    public void sendEntry( final String entry )
        throws IOException
    {
        _connection.writeLine( "Entry " + entry );
    }

    public void sendUnchanged( final String fileName )
        throws IOException
    {
        _connection.writeLine( "Unchanged " + fileName );
    }

    public void sendModified( File file, final int type )
        throws IOException
    {
        _connection.writeLine( "Modified " + file.getName() );
        // The mode line depends only on whether the local file is writable.
        _connection.writeLine( ( file.canWrite() ) ? "u=rw,g=rw,o=r" : "u=r,g=r,o=r" );

        File eolFile = null;

        // only text files need EOL conversion
        if( type == FTYPE_TEXT &&
           !OCVSFileUtil.IS_LF_PLATFORM && !_noConvertEols )
        {
            // Text is sent from a temporary copy with server line endings, so the size sent is
            // that of the converted copy.
            eolFile = OCVSFileUtil.createServerEOLFile( file );
            file = eolFile;
        }

        sendFile( file );

        if( null != eolFile )
        {
            eolFile.delete();
        }
    }

    public void sendKopt( final String kopt )
        throws IOException
    {
        _connection.writeLine( "Kopt -k" + kopt );
    }

    public void sendIsModified( final File file, final int type )
        throws IOException
    {
        if( !isRequestValid( "Is-modified" ) )
        {
            // Without Is-modified support, the full contents are sent instead.
            sendModified( file, type );
        }
        else
        {
            _connection.writeLine( "Is-modified " + file.getName() );
        }
    }

    public void sendQuestionable( final String fileName )
        throws IOException
    {
        _connection.writeLine( "Questionable " + fileName );
    }

    public void sendStaticDirectory()
        throws IOException
    {
        _connection.writeLine( "Static-directory" );
    }

    public void sendSticky( final String tagSpec )
        throws IOException
    {
        _connection.writeLine( "Sticky " + tagSpec );
    }

    public void sendRequest( final String request )
        throws IOException
    {
        _connection.writeLine( request );
    }

    public String receiveLine()
        throws IOException
    {
        return _connection.readLine();
    }

    public byte[] receiveLineBytes()
        throws IOException
    {
        return _connection.readLineBytes();
    }

    public File receiveModeFile( final int type )
        throws IOException
    {
        final String mode = receiveLine();
        final File file = receiveFile( type );
        // Any mode without "u=rw", for example "u=r,g=r,o=r", leaves the received file read-only.
        if( mode.indexOf( "u=rw" ) < 0 )
        {
            file.setReadOnly();
        }
        return file;
    }

    public File receiveFile( final int type )
        throws IOException
    {
        final String sizeLine = receiveLine();
        boolean compressed = false;
        final long len;
        // A leading 'z' marks gzip data whose compressed length follows: "z120" inflates the next
        // 120 bytes, while "4096" copies 4096 raw bytes. An empty line throws
        // StringIndexOutOfBoundsException, and a non-numeric size throws NumberFormatException.
        if( sizeLine.charAt( 0 ) == 'z' )
        {
            len = Long.parseLong( sizeLine.substring( 1 ) );
            compressed = true;
        }
        else
        {
            len = Long.parseLong( sizeLine );
        }
        File file = OCVSFileUtil.createTempFile( null );

        FileOutputStream fos = null;
        GZIPInputStream gis = null;
        try
        {
            fos = new FileOutputStream( file );
            if( compressed )
            {
                // SizedInputStream stops the inflater at len bytes so that it cannot read protocol
                // data that follows on the connection; Long.MAX_VALUE lets the copy run until the
                // gzip stream ends.
                gis = new GZIPInputStream( new SizedInputStream( _connection.getInputStream(), len ) );
                OCVSConnection.pipeStream( gis, fos, Long.MAX_VALUE );
            }
            else
            {
                _connection.pipeInput( fos, len );
            }
        }
        finally
        {
            if( null != fos )
            {
                try { fos.close(); } catch( IOException e ) {}
            }
            if( null != gis )
            {
                // Closing the gzip reader reaches only SizedInputStream.close, which marks it
                // exhausted and leaves the connection stream open.
                try { gis.close(); } catch( IOException e ) {}
            }
        }

        if( type == FTYPE_TEXT &&
           !OCVSFileUtil.IS_LF_PLATFORM && !_noConvertEols )
        {
            // Conversion writes a new file with platform line endings, and the file as received is
            // deleted.
            File eolFile = OCVSFileUtil.createPlatformEOLFile( file );
            file.delete();
            file = eolFile;
        }
        // Marked for deletion when the JVM exits, in case the caller does not remove it.
        file.deleteOnExit();

        return file;
    }

    private String createResponseList()
    {
        // The four base responses always come first, followed by each identifier from the
        // registry, separated by spaces.
        final StringBuilder responseBuffer = new StringBuilder( "ok error M E" );
        Iterator itr = _responseRegistry.getResponseIdentifiers().iterator();
        while( itr.hasNext() )
        {
            responseBuffer.append( ' ' );
            responseBuffer.append( (String)itr.next() );
        }
        return responseBuffer.toString();
    }

    private void sendFile( final File file )
        throws IOException
    {
        if( _compressionLevel > 0 )
        {
            sendCompressedFile( file );
        }
        else
        {
            // The length is taken before the file is opened, and pipeOutput sends exactly that
            // many bytes after the size line.
            final long len = file.length();
            _connection.writeLine( String.valueOf( len ) );

            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream( file );
                _connection.pipeOutput( fis, len );
            }
            finally
            {
                if( fis != null )
                {
                    fis.close();
                }
            }
        }
    }

    /**
     * Compresses the file twice, because the "z<size>" line must precede the data: the first pass
     * only counts compressed bytes in a CounterOutputStream, and the second pass writes to the
     * connection. Both passes use the default GZIPOutputStream settings, so the counted size
     * matches the bytes sent.
     */
    private void sendCompressedFile( final File file )
        throws IOException
    {
        FileInputStream fis = null;
        GZIPOutputStream gzos = null;

        CounterOutputStream cos = new CounterOutputStream();
        final long len = file.length();
        try
        {
            fis = new FileInputStream( file );
            gzos = new GZIPOutputStream( cos );
            OCVSConnection.pipeStream( fis, gzos, len );
        }
        finally
        {
            // Closing the gzip stream writes its trailer, so the count includes it.
            closeZip( gzos ); gzos = null;
            closeIo( fis ); fis = null;
        }
        _connection.writeLine( "z" + Long.toString( cos.getCount() ) );
        try
        {
            fis = new FileInputStream( file );
            gzos = new GZIPOutputStream( _connection.getOutputStream() );
            OCVSConnection.pipeStream( fis, gzos, len );
            // finish flushes the remaining deflated data and the gzip trailer to the connection.
            gzos.finish();
        }
        finally
        {
            closeZip( gzos );
            closeIo( fis );
        }
    }

    private void closeIo( FileInputStream fis )
    {
        if( null != fis )
        {
            try { fis.close(); } catch( IOException e ) {}
        }
    }

    private void closeZip( GZIPOutputStream gzos )
    {
        if( null != gzos )
        {
            try { gzos.close(); } catch( IOException e ) {}
        }
    }

    /**
     * Discards every byte and only counts it; since only the single-byte write is overridden,
     * OutputStream's array writes also pass through it.
     */
    private class CounterOutputStream
        extends OutputStream
    {
        private long _count;

        public void write( final int c )
            throws IOException
        {
            _count++;
        }

        public long getCount()
        {
            return _count;
        }
    }

    /**
     * Exposes at most the given number of bytes from the wrapped stream and reports end of stream
     * after that. Its close does not close the wrapped stream.
     */
    private class SizedInputStream
        extends FilterInputStream
    {
        private long _size;

        SizedInputStream( final InputStream inputStream, final long size )
        {
            super( inputStream );

            _size = size;
        }

        public void close()
            throws IOException
        {
            _size = -1;
        }

        public int available()
            throws IOException
        {
            if( _size <= 0 )
            {
                return -1;
            }
            return (int)Math.min( super.available(), _size );
        }

        public int read()
            throws IOException
        {
            if( _size <= 0 )
            {
                return -1;
            }
            _size--;
            return super.read();
        }

        public int read( final byte[] b, int off, int len )
            throws IOException
        {
            if( _size <= 0 )
            {
                return -1;
            }
            // Each request is clamped to what is left: with 10 bytes remaining, a request for 8192
            // asks the wrapped stream for 10.
            len = (int)Math.min( _size, len );
            final int n = super.read( b, off, len );
            if( n > 0 ) { _size -= n; }
            return n;
        }

        public long skip( final long n )
            throws IOException
        {
            if( _size <= 0 )
            {
                return 0;
            }
            return super.skip( Math.min( n, _size ) );
        }

        public boolean markSupported()
        {
            // Mark is refused, so no caller can rewind past bytes already subtracted from the
            // count.
            return false;
        }
    }
}
