package talbevel.siteminder.javaagent;

import java.util.Vector;

/** This class allows the application to provide the agent API
 * with information regarding the initialization process.
 */
public class InitDef
{
	/** When FIPS is disabled.
	 */
    public static final int FIPS140_COMPAT = 0;
    /** when FIPS is enabled.
	 */
    public static final int FIPS140_ONLY = 1;
	/** Crypto operation is unspecified.
	 */
    public static final int CRYPTO_OP_UNSET           = 0;
    /** the crypto operation is compatibe with earlier SDKs.
	 */
    public static final int CRYPTO_OP_COMPAT          = 1;
    /** the crypto operation is for sha1 with migration to fips140-2.
	 */
    public static final int CRYPTO_OP_MIGRATE_F1402   = 2;
    /** the crypto operation is compatible with fips140-2.
	 */
    public static final int CRYPTO_OP_F1402   = 3;
    /** the crypto operation is compatible with fips140-2 md5.
	 */
    public static final int CRYPTO_OP_F1402MD5   = 4;

    /** A list of servers
     */
    protected Vector m_servers = new Vector();
    /** the host name 
     */
    protected String m_hostName = "";
    /** the shared secret name 
     */
    protected String m_sharedSecret = "";
    /** failover on or off
     */
    protected boolean m_failOver = false;
    /** request count for server failover
     */
    protected int     m_failOverThreshold = -1;

    /**
     * Only setConfigFileName assigns this; no constructor sets it.
     */
    protected String m_configFileName = null;
	/**
	 * Starts at FIPS140_COMPAT (0), the same value as CRYPTO_OP_UNSET. Until a setter runs,
	 * getCryptoOpMode returns 0 and getFIPSMode returns FIPS140_COMPAT.
	 */
	protected int m_FIPSMode = FIPS140_COMPAT;

    /**
     * The default constructor.  Creates an empty object which the caller
     * will populate.
     */
    public InitDef() 
    {
        // m_failOverThreshold stays -1 and m_configFileName stays null from the field
        // initializers.
        m_servers    = new Vector();
        m_hostName = "";
        m_sharedSecret = "";
        m_failOver = false;
    }

    /**
     * The constructor.  Creates an object and populates the object with the
     * name/address of the SiteMinder policy server, a shared secret,
     * a value stating whether or not multiple servers are allowed and
     * a server definition.
     */
    public InitDef(String host_name,  String shared_secret, 
                   boolean fail_over, ServerDef server) 
    {
        m_hostName = host_name;
        m_sharedSecret = shared_secret;
        m_failOver = fail_over;
        m_failOverThreshold = -1;
        m_servers    = new Vector();
        // A null server is stored as given and counted by getServerCount.
        m_servers.addElement(server);
    }
        
    /**
     * The constructor.  Creates an object and populates the object with the
     * name/address of the SiteMinder policy server, a shared secret,
     * a definition in terms of requests required in order to fail over and
     * a server definition.
     */
    public InitDef(String host_name,  String shared_secret, 
            int fail_over, ServerDef server) 
    {
        // This form turns the boolean failover flag off and uses the request count instead. The
        // boolean constructor does the reverse, with a threshold of -1.
        m_hostName = host_name;
        m_sharedSecret = shared_secret;
        m_failOver = false;
        m_failOverThreshold = fail_over;
        m_servers    = new Vector();
        m_servers.addElement(server);
    }

    /**
     * This method adds a server definition to the current list of servers.
     */
    public void addServerDef(ServerDef server_def) 
    {        
        m_servers.addElement(server_def);
    }

    /**
     * This method adds a server definition to the current list of servers.
     */
    public void addServerDef(String  server_ip_address, 
                             int     min_conn, 
                             int     max_conn, 
                             int     step_conn,
                             int     timeout,
                             int     authorize_port, 
                             int     authenticate_port, 
                             int     acct_port,
                             int     cluster_seq) 
    {
        ServerDef server_def = new ServerDef();
        server_def.serverIpAddress = server_ip_address;
        server_def.connectionMin = min_conn;
        server_def.connectionMax = max_conn;
        server_def.connectionStep = step_conn;
        server_def.timeout = timeout;
        server_def.authorizationPort = authorize_port;
        server_def.authenticationPort= authenticate_port;
        server_def.accountingPort= acct_port;
        server_def.clusterSeq = cluster_seq;
        m_servers.addElement(server_def);
    }

    /**
     * This method adds a server definition to the current list of servers,
     * using cluster sequence 0.
     */
    public void addServerDef(String   server_ip_address, 
                             int     min_conn, 
                             int     max_conn, 
                             int     step_conn,
                             int     timeout,
                             int    authorize_port, 
                             int    authenticate_port, 
                             int    acct_port) 
     {
         addServerDef(server_ip_address, min_conn, max_conn, step_conn,
                        timeout, authorize_port, authenticate_port, acct_port, 0);

     }

    /**
     * This method gets the total number of servers stored.
     */
    public int getServerCount() 
    {
        return m_servers.size();
    }

    /**
     * This method gets the server definition at the given index.
     */
    public ServerDef getServerAt( int id )
    {
        // elementAt throws ArrayIndexOutOfBoundsException for an id outside 0 to getServerCount()
        // - 1. An element that is not a ServerDef, added through getServers, makes the cast throw
        // ClassCastException.
        return (ServerDef) m_servers.elementAt(id);
    }

    /**
     * This method gets the list of servers stored.
     */
    public Vector getServers()
    {
        // Returns the internal Vector itself, so changes made through it change this object's
        // server list.
        return m_servers;
    }

    /**
     * This method returns a hostname or an IP address.
     */
    public String getHostName() 
    {
        return m_hostName;
    }

    /**
     * This method returns the secret shared with the
     * SiteMinder server.
     */
    public String getSharedSecret()
    {
        return m_sharedSecret;
    }

    /**
     * This method returns whether or not to use multiple servers.
     */
    public boolean isFailOver()
    {
        return m_failOver;
    }

    /**
     * This method returns the number of request to make
     * to the primary sever before failing over to the
     * secondaries if a policy server is not available.
     */
    public int failOverThreshold()
    {
        return m_failOverThreshold;
    }


    void setHostName( String name )   //Default Package visibility
    {
        m_hostName = name;
    }

    void setSharedSecret( String sharedSecret )
    {
        m_sharedSecret = sharedSecret;
    }
    
    void setFailOver( boolean failOver )
    {
        m_failOver = failOver;
    }
    
    void setFailOverThreshold( int failOverThreshold )
    {
        m_failOverThreshold = failOverThreshold;
    }
    
    String getConfigFileName()
    {
        return m_configFileName;
    }

    void setConfigFileName( String name )
    {
        m_configFileName = name;
    }
	/**
	 * Stores any int without checking, unlike setFIPSMode.
	 */
	public void setCryptoOpMode( int cryptoOpMode ) {
		m_FIPSMode = cryptoOpMode;
	}
	public int getCryptoOpMode() {
		return m_FIPSMode;
	}
	/**
     * Sets the crypto operation mode from a FIPS mode constant
     * (FIPS140_COMPAT or FIPS140_ONLY).
     * @param mode type in InitDef.
     * @exception IllegalArgumentException (RuntimeException) for any other value.
     */
	public void setFIPSMode(int mode) {
		// Input uses FIPS140_ constants, but the stored value is a CRYPTO_OP_ constant.
		// FIPS140_COMPAT (0) stores CRYPTO_OP_COMPAT (1), and FIPS140_ONLY (1) stores
		// CRYPTO_OP_MIGRATE_F1402 (2). Because CRYPTO_OP_COMPAT is also 1,
		// setFIPSMode(CRYPTO_OP_COMPAT) is taken as FIPS140_ONLY.
		if (FIPS140_COMPAT == mode) {
			m_FIPSMode = CRYPTO_OP_COMPAT;
		} else if (FIPS140_ONLY == mode) {
			m_FIPSMode = CRYPTO_OP_MIGRATE_F1402;
		} 
		else {
			throw new IllegalArgumentException();
		}
	}

	public int getFIPSMode() {
		// Only UNSET (0) and COMPAT (1) read back as FIPS140_COMPAT; any other stored value reads
		// as FIPS140_ONLY. Round trip: setFIPSMode(FIPS140_ONLY) stores 2 and reads back 1.
		if (CRYPTO_OP_COMPAT != m_FIPSMode && CRYPTO_OP_UNSET != m_FIPSMode) {
			return FIPS140_ONLY;
		} else {
			return FIPS140_COMPAT;
		}
	}

}
