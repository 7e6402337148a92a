package talbevel.siteminder.javaagent;

/**
 * A request sent to the policy server through tunnel.
 */
public class TunnelServiceRequest
{
    /** The request's bytes. */
    public byte[] data;
}
