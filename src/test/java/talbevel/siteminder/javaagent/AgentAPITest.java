/*
 * Drives AgentAPI end to end against the sample configuration file, with a fresh connected
 * instance for each test. Every test starts from connect, which reads the agent section and calls
 * init, and ends with disconnect. Helpers build resources, attribute lists and logged-in sessions
 * so that each test can check one job, such as login, validation, session variables, tokens,
 * hashing, tunnelling or management, both on valid input and on input it must reject.
 */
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
    /**
     * This path is relative to the working directory, so the tests must run from the project root.
     */
    private static final String HOST_CONF = "stubs/host.conf";

    private AgentAPI api;
    /**
     * JUnit makes a new instance for each test, so this realm starts empty there; calls within one
     * test then fill and reuse it.
     */
    private RealmDef realm = new RealmDef();

    /**
     * A failed assertion here fails the test before its body runs.
     */
    @Before
    public void connect()
    {
        api = new AgentAPI();
        InitDef init = new InitDef();
        assertEquals(AgentAPI.SUCCESS, api.getConfig(init, "agent", HOST_CONF));
        assertEquals(AgentAPI.SUCCESS, api.init(init));
    }

    /**
     * The status is ignored, because some tests have already called unInit themselves.
     */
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

    /**
     * Returns null on any status other than SUCCESS, so callers that read the id of a failed login
     * get a NullPointerException rather than a status.
     */
    private SessionDef login(String name, String password, AttributeList attributes)
    {
        UserCredentials creds = new UserCredentials();
        creds.name = name;
        creds.password = password;
        SessionDef session = new SessionDef();
        int status = api.login("agent", resource("/private/report.html"), realm, creds, session, attributes);
        return status == AgentAPI.SUCCESS ? session : null;
    }

    /**
     * alice gets "secret" and any other name gets "hunter2"; for example, login("bob") sends
     * hunter2.
     */
    private SessionDef login(String name)
    {
        return login(name, name.equals("alice") ? "secret" : "hunter2", new AttributeList());
    }

    @Test
    public void readsHostConfiguration()
    {
        InitDef init = new InitDef();
        assertEquals(AgentAPI.SUCCESS, api.getConfig(init, "agent", HOST_CONF));
        // These values must match the agent section of the sample file.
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
        // A null section is accepted and yields an InitDef with no servers.
        assertEquals(AgentAPI.SUCCESS, api.getConfig(other, null, HOST_CONF));
        assertEquals(0, other.getServerCount());
    }

    @Test
    public void connectsAndDisconnects()
    {
        // A separate instance with an empty InitDef cannot connect; the instance from connect is
        // left alone.
        assertEquals(AgentAPI.FAILURE, new AgentAPI().init(new InitDef()));
        assertEquals(AgentAPI.YES, api.isProtected("agent", resource("/private/a"), realm));
        assertEquals(AgentAPI.SUCCESS, api.unInit());
        // After unInit, gated calls answer NOCONNECTION until init runs again.
        assertEquals(AgentAPI.NOCONNECTION, api.isProtected("agent", resource("/private/a"), realm));
    }

    @Test
    public void tellsProtectedResources()
    {
        assertEquals(AgentAPI.YES, api.isProtected("agent", resource("/private/report.html"), realm));
        // The realm is named after the protecting path prefix, not after the full resource.
        assertEquals("/private/", realm.name);
        assertEquals(AgentAPI.CRED_BASIC, realm.credentials);
        // A new RealmDef keeps the shared realm as the protected check left it.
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
        // Login returns exactly one attribute, the user name at index 0.
        assertEquals(1, attributes.getAttributeCount());
        assertEquals(AgentAPI.ATTR_USERNAME, attributes.getAttributeAt(0).id);
        assertEquals("alice", attributes.getAttributeAt(0).value);
        // A wrong password yields a non-SUCCESS status, which the helper turns into null.
        assertEquals(null, login("alice", "wrong", new AttributeList()));
    }

    @Test
    public void validatesSessions()
    {
        SessionDef session = login("alice");
        AttributeList attributes = new AttributeList();
        // Only the session and the attribute list are given; resource, realm and credentials may
        // be null for validate.
        assertEquals(AgentAPI.SUCCESS, api.validate("agent", null, null, null, session, attributes));
        assertEquals("alice", attributes.getAttributeAt(0).value);
        assertEquals(AgentAPI.SUCCESS, api.logout("agent", session));
        // After logout, the same SessionDef is rejected and its reason is filled in.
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
        // bob is denied the report, and authorizeEx writes why into the reason buffer.
        assertEquals(AgentAPI.NO, api.authorizeEx("agent", "GET", report, realm, login("bob"),
                                                  new AttributeList(), reason, null, null));
        assertTrue(reason.length() > 0);
    }

    @Test
    public void logsOut()
    {
        SessionDef session = login("bob");
        assertEquals(AgentAPI.SUCCESS, api.logout("agent", session));
        // A second logout of the same session fails, because the session is already gone.
        assertEquals(AgentAPI.FAILURE, api.logout("agent", session));
    }

    @Test
    public void audits()
    {
        SessionDef session = login("alice");
        // System.out is captured because audit prints its record rather than returning it.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            assertEquals(AgentAPI.SUCCESS, api.audit("127.0.0.1", "GET", resource("/private/a"), realm, session));
        }
        finally
        {
            // Restoring in finally keeps a failed assertion from leaving System.out redirected for
            // later tests.
            System.setOut(out);
        }
        // Expected order of the record: user, method, resource, client address.
        assertEquals("audit: alice GET /private/a 127.0.0.1", printed.toString().trim());
        api.logout("agent", session);
        assertEquals(AgentAPI.FAILURE, api.audit("127.0.0.1", "GET", resource("/private/a"), realm, session));
    }

    @Test
    public void checksArgumentsInTheDocumentedOrder()
    {
        ResourceContextDef report = resource("/private/report.html");
        // With several bad arguments, the expected code shows which check comes first: a null
        // realm is reported before the null session.
        assertEquals(AgentAPI.INVALID_REALMDEF,
                     api.loginEx("agent", report, null, new UserCredentials(), null, null, null));
        assertEquals(AgentAPI.INVALID_SESSIONDEF,
                     api.authorizeEx("agent", "GET", null, realm, null, null, null, null, null));
        assertEquals(AgentAPI.INVALID_RESCTXDEF, api.isProtected("agent", null, null));
        // With every argument null, audit reports the session first.
        assertEquals(AgentAPI.INVALID_SESSIONDEF, api.audit(null, null, null, null, null));
        // A blank but non-null session with a null attribute list is reported as a bad attribute
        // list.
        assertEquals(AgentAPI.INVALID_ATTRLIST,
                     api.authorize("agent", "GET", report, realm, new SessionDef(), null));
    }

    /**
     * Builds a list in argument order; list() with no arguments gives an empty list.
     */
    private static AttributeList list(Attribute... attributes)
    {
        AttributeList list = new AttributeList();
        for (Attribute attribute : attributes)
        {
            list.addAttribute(attribute);
        }
        return list;
    }

    @Test
    public void servesAgentConfiguration()
    {
        AttributeList config = new AttributeList();
        assertEquals(AgentAPI.SUCCESS, api.getAgentConfig("agent", config));
        // The agent section yields two name and value pairs, with idletimeout first.
        assertEquals(2, config.getAttributeCount());
        assertEquals("idletimeout", config.getAttributeAt(0).name);
        assertEquals("3600", config.getAttributeAt(0).value);
        assertEquals(AgentAPI.FAILURE, api.getAgentConfig("nosuchsection", new AttributeList()));
        // A null output list is rejected rather than skipped.
        assertEquals(AgentAPI.FAILURE, api.getAgentConfig("agent", null));
    }

    @Test
    public void updatesAttributes()
    {
        SessionDef session = login("alice");
        ResourceContextDef report = resource("/private/report.html");
        // Seeds dept and site; the status is not checked, since the next call's response shows the
        // result.
        api.updateAttributes("127.0.0.1", "alice", report, realm, session,
                             list(new Attribute(500, 0, "dept", "sales"), new Attribute(501, 0, "site", "north")),
                             new AttributeList());
        AttributeList response = new AttributeList();
        // Only dept is sent, yet the response holds both attributes in their first order, dept
        // then site, so earlier values are kept and updated by name.
        assertEquals(AgentAPI.SUCCESS, api.updateAttributes("127.0.0.1", "alice", report, realm, session,
                                                            list(new Attribute(500, 0, "dept", "hr")), response));
        assertEquals(2, response.getAttributeCount());
        assertEquals("hr", response.getAttributeAt(0).value);
        assertEquals("north", response.getAttributeAt(1).value);
        api.logout("agent", session);
        // After logout, even an empty update fails.
        assertEquals(AgentAPI.FAILURE, api.updateAttributes("127.0.0.1", "alice", report, realm, session,
                                                            list(), new AttributeList()));
    }

    @Test
    public void keepsSessionVariables()
    {
        // Session variables are keyed by the session id string, not by the SessionDef.
        String id = login("alice").id;
        AttributeList response = new AttributeList();
        assertEquals(AgentAPI.SUCCESS, api.setSessionVariables(id, null, list(new Attribute(0, 0, "cart", "3")),
                                                               response));
        assertEquals("cart", response.getAttributeAt(0).name);
        // Overwrites cart with 4; the next read must see the new value.
        api.setSessionVariables(id, null, list(new Attribute(0, 0, "cart", "4")), new AttributeList());

        response = new AttributeList();
        // Values in the request are null: only the names matter, and each response entry is
        // flagged as resolved or unresolved.
        assertEquals(AgentAPI.SUCCESS, api.getSessionVariables(id, null, list(new Attribute(0, 0, "cart", null),
                                                                              new Attribute(0, 0, "never", null)),
                                                               response));
        assertEquals("4", response.getAttributeAt(0).value);
        assertEquals(AgentAPI.SM_AGENTAPI_RESPATTR_FLAGS_NONE, response.getAttributeAt(0).flags);
        assertEquals(AgentAPI.SM_AGENTAPI_RESPATTR_FLAGS_UNRESOLVED, response.getAttributeAt(1).flags);

        response = new AttributeList();
        // Delete answers with the value it removed, 4, and a later read of cart is unresolved.
        assertEquals(AgentAPI.SUCCESS, api.delSessionVariables(id, null, list(new Attribute(0, 0, "cart", null)),
                                                               response));
        assertEquals("4", response.getAttributeAt(0).value);
        response = new AttributeList();
        api.getSessionVariables(id, null, list(new Attribute(0, 0, "cart", null)), response);
        assertEquals(AgentAPI.SM_AGENTAPI_RESPATTR_FLAGS_UNRESOLVED, response.getAttributeAt(0).flags);
        // An unknown session id fails even with an empty request.
        assertEquals(AgentAPI.FAILURE, api.getSessionVariables("nosuchsession", null, list(), new AttributeList()));
    }

    @Test
    public void makesAndDecodesSingleSignOnTokens()
    {
        SessionDef session = login("alice");
        StringBuffer token = new StringBuffer();
        AttributeList attributes = new AttributeList();
        // The token call also fills the attributes, with the user name first.
        assertEquals(AgentAPI.SUCCESS, api.createSSOToken(session, attributes, token));
        assertEquals("alice", attributes.getAttributeAt(0).value);

        TokenDescriptor descriptor = new TokenDescriptor();
        attributes = new AttributeList();
        StringBuffer decoded = new StringBuffer();
        // With false, the decoded buffer holds the user name, and the session id comes back as the
        // second attribute.
        assertEquals(AgentAPI.SUCCESS, api.decodeSSOToken(token.toString(), descriptor, attributes, false, decoded));
        assertEquals(1, descriptor.version);
        assertEquals("alice", decoded.toString());
        assertEquals(AgentAPI.ATTR_SESSIONID, attributes.getAttributeAt(1).id);
        assertEquals(session.id, attributes.getAttributeAt(1).value);
        decoded = new StringBuffer();
        // With true, the decoded text includes the session id.
        api.decodeSSOToken(token.toString(), descriptor, new AttributeList(), true, decoded);
        assertTrue(decoded.toString().contains(session.id));

        assertEquals(AgentAPI.FAILURE,
                     api.decodeSSOToken("not a token", descriptor, new AttributeList(), false, new StringBuffer()));
        api.logout("agent", session);
        // A logged-out session can no longer be made into a token.
        assertEquals(AgentAPI.INVALID_SESSIONDEF, api.createSSOToken(session, new AttributeList(), new StringBuffer()));
    }

    @Test
    public void hashesCertificates()
    {
        BinaryBuffer cert = new BinaryBuffer();
        // The ASCII letters encode to the same three bytes in any common default charset.
        cert.data = "abc".getBytes();
        BinaryBuffer hash = new BinaryBuffer();
        assertEquals(AgentAPI.SUCCESS, api.makeCertificateHash(cert, hash));
        assertEquals(AgentAPI.CERT_HASH_SIZE, hash.data.length);
        StringBuilder hex = new StringBuilder();
        for (byte b : hash.data)
        {
            // For a byte argument, %02x prints its unsigned two-digit hex, so negative bytes do
            // not sign-extend.
            hex.append(String.format("%02x", b));
        }
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex.toString());
        // A buffer whose data was never set is rejected.
        assertEquals(AgentAPI.FAILURE, api.makeCertificateHash(new BinaryBuffer(), hash));
    }

    @Test
    public void tunnelsCacheFlushes()
    {
        SessionDef session = login("alice");
        TunnelServiceRequest request = new TunnelServiceRequest();
        AttributeList response = new AttributeList();
        // Flushing all cache entries also drops the session made above, which validate then
        // rejects.
        assertEquals(AgentAPI.SUCCESS, api.tunnel((short) AgentAPI.CACHE_FLUSH_ALL, "127.0.0.1", "POST", null,
                                                  request, response));
        assertEquals(AgentAPI.ATTR_STATUS_MESSAGE, response.getAttributeAt(0).id);
        assertEquals(AgentAPI.INVALID_SESSIONDEF, api.validate("agent", null, null, null, session, null));

        // Service id 188 is not accepted by tunnel.
        assertEquals(AgentAPI.FAILURE, api.tunnel((short) 188, "127.0.0.1", "POST", null, request, response));
        // One byte past the reported maximum makes the tunnel request fail.
        request.data = new byte[api.getMaxTunnelBufSize() + 1];
        assertEquals(AgentAPI.FAILURE, api.tunnel((short) AgentAPI.CACHE_FLUSH_THIS_USER, "127.0.0.1", "POST",
                                                  null, request, response));
    }

    @Test
    public void runsManagementCommands()
    {
        SessionDef session = login("bob");
        ManagementContextDef context = new ManagementContextDef();
        // Flushing all users ends bob's session, so his logout afterwards fails.
        context.command = AgentAPI.CACHE_FLUSH_ALL_USERS;
        assertEquals(AgentAPI.SUCCESS, api.doManagement(context, new AttributeList()));
        assertEquals(AgentAPI.FAILURE, api.logout("agent", session));
        // Command 0 is not a valid management service id.
        context.command = 0;
        assertEquals(AgentAPI.FAILURE, api.doManagement(context, new AttributeList()));
    }

    @Test
    public void transacts()
    {
        BinaryBuffer msg = new BinaryBuffer();
        msg.data = new byte[16];
        // A 16-byte message to the authentication server is accepted.
        assertEquals(AgentAPI.SUCCESS, api.transact(AgentAPI.AUTH_SERVER, msg));
        // Server id 7 is rejected.
        assertEquals(AgentAPI.FAILURE, api.transact(7, msg));
        // A message one byte over the maximum size fails.
        msg.data = new byte[api.getMaxTransactBufSize() + 1];
        assertEquals(AgentAPI.FAILURE, api.transact(AgentAPI.AZ_SERVER, msg));
    }
}
