package talbevel.siteminder.javaagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of AgentAPI, run through the native stand-in of stubs/ and its sample files.
 */
public class AgentAPITest
{
    private static final String HOST_CONF = "stubs/host.conf";

    private AgentAPI api;
    private RealmDef realm = new RealmDef();

    @Before
    public void connect()
    {
        api = new AgentAPI();
        InitDef init = new InitDef();
        assertEquals(AgentAPI.SUCCESS, api.getConfig(init, "agent", HOST_CONF));
        assertEquals(AgentAPI.SUCCESS, api.init(init));
    }

    @After
    public void disconnect()
    {
        api.unInit();
    }

    private static ResourceContextDef resource(String path)
    {
        ResourceContextDef resource = new ResourceContextDef();
        resource.resource = path;
        return resource;
    }

    private SessionDef login(String name, String password, AttributeList attributes)
    {
        UserCredentials creds = new UserCredentials();
        creds.name = name;
        creds.password = password;
        SessionDef session = new SessionDef();
        int status = api.login("agent", resource("/private/report.html"), realm, creds, session, attributes);
        return status == AgentAPI.SUCCESS ? session : null;
    }

    private SessionDef login(String name)
    {
        return login(name, name.equals("alice") ? "secret" : "hunter2", new AttributeList());
    }

    @Test
    public void readsHostConfiguration()
    {
        InitDef init = new InitDef();
        assertEquals(AgentAPI.SUCCESS, api.getConfig(init, "agent", HOST_CONF));
        assertEquals("testagent", init.getHostName());
        assertEquals("shared", init.getSharedSecret());
        assertEquals(false, init.isFailOver());
        assertEquals(2, init.failOverThreshold());
        assertEquals(HOST_CONF, init.getConfigFileName());
        assertEquals(1, init.getServerCount());
        ServerDef server = init.getServerAt(0);
        assertEquals("127.0.0.1", server.serverIpAddress);
        assertEquals(60, server.timeout);
        assertEquals(44441, server.accountingPort);

        InitDef other = new InitDef();
        assertEquals(AgentAPI.FAILURE, api.getConfig(other, "nosuchsection", HOST_CONF));
        assertEquals(AgentAPI.FAILURE, api.getConfig(other, "agent", "stubs/nosuchfile.conf"));
        assertEquals(AgentAPI.SUCCESS, api.getConfig(other, null, HOST_CONF));
        assertEquals(0, other.getServerCount());
    }

    @Test
    public void connectsAndDisconnects()
    {
        assertEquals(AgentAPI.FAILURE, new AgentAPI().init(new InitDef()));
        assertEquals(AgentAPI.YES, api.isProtected("agent", resource("/private/a"), realm));
        assertEquals(AgentAPI.SUCCESS, api.unInit());
        assertEquals(AgentAPI.NOCONNECTION, api.isProtected("agent", resource("/private/a"), realm));
    }

    @Test
    public void tellsProtectedResources()
    {
        assertEquals(AgentAPI.YES, api.isProtected("agent", resource("/private/report.html"), realm));
        assertEquals("/private/", realm.name);
        assertEquals(AgentAPI.CRED_BASIC, realm.credentials);
        assertEquals(AgentAPI.NO, api.isProtected("agent", resource("/public/index.html"), new RealmDef()));
    }

    @Test
    public void logsIn()
    {
        AttributeList attributes = new AttributeList();
        SessionDef session = login("alice", "secret", attributes);
        assertNotNull(session);
        assertNotNull(session.id);
        assertTrue(session.spec.contains("alice"));
        assertEquals(1, attributes.getAttributeCount());
        assertEquals(AgentAPI.ATTR_USERNAME, attributes.getAttributeAt(0).id);
        assertEquals("alice", attributes.getAttributeAt(0).value);
        assertEquals(null, login("alice", "wrong", new AttributeList()));
    }

    @Test
    public void validatesSessions()
    {
        SessionDef session = login("alice");
        AttributeList attributes = new AttributeList();
        assertEquals(AgentAPI.SUCCESS, api.validate("agent", null, null, null, session, attributes));
        assertEquals("alice", attributes.getAttributeAt(0).value);
        assertEquals(AgentAPI.SUCCESS, api.logout("agent", session));
        assertEquals(AgentAPI.INVALID_SESSIONDEF, api.validate("agent", null, null, null, session, null));
        assertNotNull(session.reason);
    }

    @Test
    public void authorizes()
    {
        ResourceContextDef report = resource("/private/report.html");
        assertEquals(AgentAPI.SUCCESS,
                     api.authorize("agent", "GET", report, realm, login("alice"), new AttributeList()));
        StringBuffer reason = new StringBuffer();
        assertEquals(AgentAPI.NO, api.authorizeEx("agent", "GET", report, realm, login("bob"),
                                                  new AttributeList(), reason, null, null));
        assertTrue(reason.length() > 0);
    }

    @Test
    public void logsOut()
    {
        SessionDef session = login("bob");
        assertEquals(AgentAPI.SUCCESS, api.logout("agent", session));
        assertEquals(AgentAPI.FAILURE, api.logout("agent", session));
    }

    @Test
    public void audits()
    {
        SessionDef session = login("alice");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            assertEquals(AgentAPI.SUCCESS, api.audit("127.0.0.1", "GET", resource("/private/a"), realm, session));
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals("audit: alice GET /private/a 127.0.0.1", printed.toString().trim());
        api.logout("agent", session);
        assertEquals(AgentAPI.FAILURE, api.audit("127.0.0.1", "GET", resource("/private/a"), realm, session));
    }

    @Test
    public void checksArgumentsInTheDocumentedOrder()
    {
        ResourceContextDef report = resource("/private/report.html");
        assertEquals(AgentAPI.INVALID_REALMDEF,
                     api.loginEx("agent", report, null, new UserCredentials(), null, null, null));
        assertEquals(AgentAPI.INVALID_SESSIONDEF,
                     api.authorizeEx("agent", "GET", null, realm, null, null, null, null, null));
        assertEquals(AgentAPI.INVALID_RESCTXDEF, api.isProtected("agent", null, null));
        assertEquals(AgentAPI.INVALID_SESSIONDEF, api.audit(null, null, null, null, null));
        assertEquals(AgentAPI.INVALID_ATTRLIST,
                     api.authorize("agent", "GET", report, realm, new SessionDef(), null));
    }
}
