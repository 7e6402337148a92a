package talbevel.siteminder.javaagent;

/**
 * One attribute of an AttributeList.
 */
public class Attribute
{
    /** The attribute's id, one of the ATTR_ ids of AgentAPI. */
    public int id;
    /** The attribute's flags, the SM_AGENTAPI_ flags of AgentAPI. */
    public int flags;
    /** The attribute's name. */
    public String name;
    /** The attribute's value. */
    public String value;

    /**
     * Creates an attribute.
     */
    public Attribute(int id, int flags, String name, String value)
    {
        // Nothing is checked: ids outside the ATTR_ set, any flags, and null names or values are
        // stored as given.
        this.id = id;
        this.flags = flags;
        this.name = name;
        this.value = value;
    }
}
