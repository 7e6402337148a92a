package talbevel.siteminder.javaagent;

/**
 * What decodeSSOToken reads from a single sign-on token.
 */
public class TokenDescriptor
{
    /** The token's format version. */
    public int version;
}
