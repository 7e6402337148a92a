/*
 * Checks that InitDef keeps servers in the order they were added and maps each FIPS mode to a
 * crypto mode. A ServerDef can be added as an object, which is kept by reference, or built from
 * eight or nine values. The last check shows that an invalid mode throws and leaves the current
 * mode unchanged.
 */
package talbevel.siteminder.javaagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class InitDefTest
{
    @Test
    public void keepsServersAndMapsFIPSModes()
    {
        InitDef init = new InitDef();
        ServerDef first = new ServerDef();
        init.addServerDef(first);
        // The eight-value form takes address, minimum, maximum, step, timeout, then the
        // authorization, authentication and accounting ports, and leaves clusterSeq at 0.
        init.addServerDef("127.0.0.1", 1, 3, 1, 60, 44443, 44442, 44441);
        // The ninth value is the cluster sequence, 7 here.
        init.addServerDef("127.0.0.1", 2, 4, 2, 30, 1, 2, 3, 7);
        assertEquals(3, init.getServerCount());
        // The object passed in is stored itself, not a copy.
        assertSame(first, init.getServerAt(0));
        ServerDef second = init.getServerAt(1);
        assertEquals("127.0.0.1", second.serverIpAddress);
        assertEquals(3, second.connectionMax);
        assertEquals(44443, second.authorizationPort);
        assertEquals(44442, second.authenticationPort);
        assertEquals(44441, second.accountingPort);
        assertEquals(0, second.clusterSeq);
        assertEquals(7, init.getServerAt(2).clusterSeq);

        // FIPS140_ONLY maps to the migrate crypto mode, and FIPS140_COMPAT maps to the compat
        // mode.
        init.setFIPSMode(InitDef.FIPS140_ONLY);
        assertEquals(InitDef.CRYPTO_OP_MIGRATE_F1402, init.getCryptoOpMode());
        assertEquals(InitDef.FIPS140_ONLY, init.getFIPSMode());
        init.setFIPSMode(InitDef.FIPS140_COMPAT);
        assertEquals(InitDef.CRYPTO_OP_COMPAT, init.getCryptoOpMode());
        assertEquals(InitDef.FIPS140_COMPAT, init.getFIPSMode());
        try
        {
            // Setting 2 must throw IllegalArgumentException and keep the compat mode set just
            // before.
            init.setFIPSMode(2);
            fail("setFIPSMode took 2");
        }
        catch (IllegalArgumentException expected)
        {
            assertEquals(InitDef.CRYPTO_OP_COMPAT, init.getCryptoOpMode());
        }
    }
}
