package oracle.ocvs;

/**
 * The IO of a session, held for the caller by OCVSSession.
 */
public class OCVSSessionIO
{
}
