package oracle.ocvs;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The names of the responses that the caller handles, announced to the server in the order
 * registered.
 */
public class OCVSResponseRegistry
{
    private final Collection _responseIdentifiers = new ArrayList(); // <String>

    public void registerResponse( final String responseIdentifier )
    {
        _responseIdentifiers.add( responseIdentifier );
    }

    public Collection getResponseIdentifiers()
    {
        return _responseIdentifiers;
    }
}
