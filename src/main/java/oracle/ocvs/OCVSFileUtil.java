package oracle.ocvs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers of the session: temp files, line-end conversion and the file system's case rule.
 */
public final class OCVSFileUtil
{
    public static final boolean IS_LF_PLATFORM = "\n".equals( System.lineSeparator() );

    private OCVSFileUtil()
    {
    }

    /**
     * Asks the file system itself, by looking a new temp file up under its name in upper case.
     */
    public static boolean isFileSystemCaseSensitive()
        throws IOException
    {
        final File file = createTempFile( null );
        try
        {
            return !new File( file.getParentFile(), file.getName().toUpperCase() ).exists();
        }
        finally
        {
            file.delete();
        }
    }

    /**
     * @param dir
     *      the directory of the new empty file, or null for the default temp directory
     */
    public static File createTempFile( final File dir )
        throws IOException
    {
        return File.createTempFile( "ocvs", null, dir );
    }

    /**
     * A temp copy of file with each CRLF turned into "\n", the server's line end.
     */
    public static File createServerEOLFile( final File file )
        throws IOException
    {
        return createReplacedCopy( file, "\r\n", "\n" );
    }

    /**
     * A temp copy of file with each "\n" turned into the platform's line separator.
     */
    public static File createPlatformEOLFile( final File file )
        throws IOException
    {
        return createReplacedCopy( file, "\n", System.lineSeparator() );
    }

    private static File createReplacedCopy( final File file, final String from, final String to )
        throws IOException
    {
        // ISO-8859-1 maps every byte to one char and back, so other bytes pass unchanged.
        final String text = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.ISO_8859_1 );
        final File copy = createTempFile( null );
        Files.write( copy.toPath(), text.replace( from, to ).getBytes( StandardCharsets.ISO_8859_1 ) );
        return copy;
    }
}
