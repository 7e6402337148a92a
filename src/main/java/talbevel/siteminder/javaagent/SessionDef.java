package talbevel.siteminder.javaagent;

/**
 * A user's session, as login fills it and validate checks it.
 */
public class SessionDef
{
    /** The session's id. */
    public String id;
    /** The session's specification, which names the session to the policy server. */
    public String spec;
    /** Why validate found the session invalid. */
    public String reason;
}
