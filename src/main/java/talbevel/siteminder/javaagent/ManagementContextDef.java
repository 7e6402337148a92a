package talbevel.siteminder.javaagent;

/**
 * The management function that doManagement runs.
 */
public class ManagementContextDef
{
    /** The command, one of the service ids 189 to 198 of AgentAPI. */
    public int command;
}
