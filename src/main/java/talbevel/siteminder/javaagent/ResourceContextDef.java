package talbevel.siteminder.javaagent;

/**
 * The resource that a call asks about.
 */
public class ResourceContextDef
{
    /** The path of the resource, such as /private/report.html. */
    public String resource;
}
