/*
 * Runs one pass through the agent calls from the command line and prints each status by name. It
 * reads a configuration into an InitDef, connects with it, asks whether the resource is protected,
 * logs the user in, authorizes a GET, logs out and disconnects. The realm, session and attribute
 * list are shared between the calls, and every call runs even if an earlier one fails.
 */
import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.UserCredentials;

/**
 * An example caller: java example/Example.java RESOURCE USER PASSWORD (see README.md).
 */
public class Example
{
    /**
     * Maps the five status constants to their names; any other code is printed as its decimal
     * number.
     */
    private static String name(int status)
    {
        switch (status)
        {
            case AgentAPI.SUCCESS: return "SUCCESS";
            case AgentAPI.YES: return "YES";
            case AgentAPI.NO: return "NO";
            case AgentAPI.FAILURE: return "FAILURE";
            case AgentAPI.NOCONNECTION: return "NOCONNECTION";
            default: return Integer.toString(status);
        }
    }

    /**
     * Expects at least three arguments in the order resource, user, password; with fewer, the
     * array access throws before any call is made.
     */
    public static void main(String[] args)
    {
        AgentAPI api = new AgentAPI();
        InitDef init = new InitDef();
        ResourceContextDef resource = new ResourceContextDef();
        resource.resource = args[0];
        RealmDef realm = new RealmDef();
        UserCredentials creds = new UserCredentials();
        creds.name = args[1];
        creds.password = args[2];
        SessionDef session = new SessionDef();
        AttributeList attributes = new AttributeList();

        // The configuration path is resolved against the working directory, and init must be
        // filled here before api.init uses it.
        System.out.println("getConfig: " + name(api.getConfig(init, "agent", "stubs/host.conf")));
        System.out.println("init: " + name(api.init(init)));
        // isProtected fills the realm, which login and authorize then reuse.
        System.out.println("isProtected: " + name(api.isProtected("example", resource, realm)));
        // login fills the session that authorize and logout use afterwards.
        System.out.println("login: " + name(api.login("example", resource, realm, creds, session, attributes)));
        System.out.println("authorize: "
                           + name(api.authorize("example", "GET", resource, realm, session, attributes)));
        System.out.println("logout: " + name(api.logout("example", session)));
        System.out.println("unInit: " + name(api.unInit()));
    }
}
