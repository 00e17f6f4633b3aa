/*
 * Parses a CVSROOT string once into user, host, port and repository path, which the getters
 * return. A string without the ":ext:" prefix is taken whole as a local repository path, with a
 * null user and host.
 */
package oracle.ocvs;

/**
 * A CVSROOT: "/path" for a local repository, ":ext:user@host:/path" or
 * ":ext:user@host:port/path" for one reached over SSH (port 22 when none is named).
 */
public class OCVSRoot
{
    private final String _user;
    private final String _host;
    private final int    _port;
    private final String _repository;

    public OCVSRoot( final String root )
    {
        if( root.startsWith( ":ext:" ) )
        {
            // The colon search starts at the '@', so the two colons of ":ext:" are skipped. For
            // ":ext:alice@host:2222/repo" the user is "alice", the host is "host", the port is
            // 2222 and the repository is "/repo".
            final int at = root.indexOf( '@' );
            final int colon = root.indexOf( ':', at );
            final int slash = root.indexOf( '/', colon );
            _user = root.substring( 5, at );
            _host = root.substring( at + 1, colon );
            // With ":ext:alice@host:/repo" the slash comes right after the colon, so there are no
            // port digits and the port is 22.
            _port = ( slash > colon + 1 ) ? Integer.parseInt( root.substring( colon + 1, slash ) ) : 22;
            _repository = root.substring( slash );
        }
        else
        {
            _user = null;
            _host = null;
            _port = 22;
            _repository = root;
        }
    }

    public String getUser()
    {
        return _user;
    }

    public String getHost()
    {
        return _host;
    }

    public int getPort()
    {
        return _port;
    }

    public String getRepository()
    {
        return _repository;
    }
}
