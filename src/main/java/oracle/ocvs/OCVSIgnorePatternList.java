package oracle.ocvs;

/**
 * The ignore patterns of a session, held for the caller by OCVSSession.
 */
public class OCVSIgnorePatternList
{
}
