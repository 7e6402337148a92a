package talbevel.siteminder.javaagent;

/**
 * The realm that protects a resource, as isProtected fills it.
 */
public class RealmDef
{
    /** The name of the realm. */
    public String name;
    /** The CRED_ bits of AgentAPI that the realm asks for. */
    public int credentials;
}
