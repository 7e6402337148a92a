package talbevel.siteminder.javaagent;

/**
 * The definition of one policy server that the agent connects to.
 */
public class ServerDef
{
    /** The IP address of the policy server. */
    public String serverIpAddress;
    /** The least number of connections kept open. */
    public int connectionMin;
    /** The most connections opened. */
    public int connectionMax;
    /** The number of connections opened at a time. */
    public int connectionStep;
    /** The request timeout, in seconds. */
    public int timeout;
    /** The port of the authorization service. */
    public int authorizationPort;
    /** The port of the authentication service. */
    public int authenticationPort;
    /** The port of the accounting service. */
    public int accountingPort;
    /** The sequence number of the cluster this server belongs to. */
    public int clusterSeq;
}
