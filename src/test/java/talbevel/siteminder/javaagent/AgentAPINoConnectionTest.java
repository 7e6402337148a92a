/*
 * Checks that a fresh AgentAPI with no init yet answers NOCONNECTION from each call that needs a
 * connection. Because every argument is null, it also shows that the connection check comes before
 * any argument check.
 */
package talbevel.siteminder.javaagent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AgentAPINoConnectionTest
{
    @Test
    public void everyGatedCallNeedsAConnection()
    {
        AgentAPI api = new AgentAPI();
        int none = AgentAPI.NOCONNECTION;
        assertEquals(none, api.isProtected(null, null, null));
        assertEquals(none, api.login(null, null, null, null, null, null));
        assertEquals(none, api.validate(null, null, null, null, null, null));
        assertEquals(none, api.authorize(null, null, null, null, null, null));
        assertEquals(none, api.doManagement(null, null));
        // transact takes an int server id, so a real constant is passed rather than null.
        assertEquals(none, api.transact(AgentAPI.AZ_SERVER, null));
        assertEquals(none, api.makeCertificateHash(null, null));
        assertEquals(none, api.logout(null, null));
        assertEquals(none, api.audit(null, null, null, null, null));
        assertEquals(none, api.updateAttributes(null, null, null, null, null, null, null));
        assertEquals(none, api.getMaxTunnelBufSize());
        assertEquals(none, api.tunnel((short) AgentAPI.CACHE_FLUSH_ALL, null, null, null, null, null));
        assertEquals(none, api.getMaxTransactBufSize());
        assertEquals(none, api.getAgentConfig(null, null));
        assertEquals(none, api.getSessionVariables(null, null, null, null));
        assertEquals(none, api.setSessionVariables(null, null, null, null));
        assertEquals(none, api.delSessionVariables(null, null, null, null));
        // init is the one call here that answers FAILURE rather than NOCONNECTION.
        assertEquals(AgentAPI.FAILURE, api.init(null));
        // unInit without a prior init also reports NOCONNECTION.
        assertEquals(none, api.unInit());
    }
}
