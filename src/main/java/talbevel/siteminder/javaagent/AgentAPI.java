package talbevel.siteminder.javaagent;

public class AgentAPI {

    /**
     * Every error code is negative, and every call outcome from SUCCESS to UNRESOLVED is 0 or
     * above. As public static final ints, these values are compiled into calling classes, so
     * changing one requires recompiling every caller.
     */
    public static final int INVALID_RESCTXDEF   = -50;
    public static final int INVALID_REALMDEF    = -51;    // Invalid RealmDef
    public static final int INVALID_USERCREDS   = -52;    // user credentials invalid
    public static final int INVALID_SESSIONDEF  = -53;    // session definition invalid
    public static final int INVALID_TSR         = -54;    // Tunnel Service Request invalid
    public static final int INVALID_ATTRLIST    = -55;    // attribute list incorrect
    public static final int INVALID_MGMTCTXDEF  = -56;    // Management Context Def invalid
    public static final int INVALID_SESSIONID   = -57; //empty or null session id.
    public static final int NOCONNECTION        = -3;     // There was no connection to the
                                                          // policy server
    public static final int TIMEOUT             = -2;     // There was a timeout
    public static final int FAILURE             = -1;     // Any other failure

    /**
     * isProtected documents YES (1) and NO (2), while authorize documents SUCCESS (0) for granted
     * and NO for denied. Compare against the exact constant each method lists rather than treating
     * nonzero as failure.
     */
    public static final int SUCCESS             = 0;
    public static final int YES                 = 1;
    public static final int NO                  = 2;
    public static final int CHALLENGE           = 3;
    public static final int UNRESOLVED          = 4;

    /**
     * CRED_NONE is zero, so it can never be found with a bit test; compare with == instead. Each
     * type below it is a single bit and can be combined with |.
     */
    public static final int CRED_NONE               = 0x0000;
    public static final int CRED_BASIC              = 0x0001;
    public static final int CRED_DIGEST             = 0x0002;
    public static final int CRED_X509CERT           = 0x0004;
    public static final int CRED_X509CERT_USERDN    = 0x0008;
    public static final int CRED_X509CERT_ISSUERDN  = 0x0010;
    public static final int CRED_CERT_OR_BASIC      = 0x0020;
    public static final int CRED_NT_CHAL_RESP       = 0x0040;
    public static final int CRED_CERT_OR_FORM       = 0x0080;
    public static final int CRED_XML_DOCUMENT_MAPPED = 0x0100; // XML Authentication (mapped mode)
    public static final int CRED_XML_DSIG           = 0x0200;   // XML Authentication (unmapped mode)
    public static final int CRED_XML_DSIG_XKMS      = 0x0400;  // XML Authn (unmapped/XKMS mode)
    public static final int CRED_SAML               = 0x0800;
    public static final int CRED_XML_WSSEC          = 0x2000;


    // Bitmasks for additional characteristics of the challenge
    public static final int CRED_SSLREQUIRED        = 0x1000000;
    /**
     * These masks start above every credential type bit, so a value can carry types and masks
     * together. Example: CRED_BASIC | CRED_SSLREQUIRED is 0x1000001, and (value &
     * CRED_SSLREQUIRED) != 0 tests the mask.
     */
    public static final int CRED_FORMREQUIRED       = 0x2000000;
    public static final int CRED_ALLOWSAVECREDS     = 0x4000000;
    public static final int CRED_METADATA_REQUIRED  = 0x20000000; 
    // attributes special to this API
    public static final int ATTR_AUTH_DIR_NAME      = 213;
    public static final int ATTR_AUTH_DIR_SERVER    = 214;
    public static final int ATTR_AUTH_DIR_NAMESPACE = 215;
    public static final int ATTR_USERMSG            = 216;
    public static final int ATTR_USERDN             = 218;

    public static final int ATTR_AUTH_DIR_OID        = 151;
    public static final int ATTR_USERUNIVERSALID     = 152;
    public static final int ATTR_IDENTITYSPEC        = 156;
    public static final int ATTR_STARTSESSIONTIME    = 154;
    public static final int ATTR_LASTSESSIONTIME     = 155;
    public static final int ATTR_DEVICENAME          = 200;
    public static final int ATTR_SESSIONID           = 205;
    public static final int ATTR_CLIENTIP            = 208;
    public static final int ATTR_SESSIONSPEC         = 209;
    public static final int ATTR_USERNAME            = 210;
    public static final int ATTR_IDLESESSIONTIMEOUT  = 225;
    public static final int ATTR_MAXSESSIONTIMEOUT   = 226;

	
    /**
     * The ids 189 through 198 are the values listed for tunnel_service_id in tunnel(); all of them
     * fit in a short.
     */
    public static final int AFFILIATE_KEY_UPDATE         = 189;
    public static final int AGENT_KEY_UPDATE_NEXT        = 190;
    public static final int AGENT_KEY_UPDATE_LAST        = 191;
    public static final int AGENT_KEY_UPDATE_CURRENT     = 192;
    public static final int AGENT_KEY_UPDATE_PERSISTENT  = 193;
    public static final int CACHE_FLUSH_ALL              = 194;
    public static final int CACHE_FLUSH_ALL_USERS        = 195;
    public static final int CACHE_FLUSH_THIS_USER        = 196;
    public static final int CACHE_FLUSH_ALL_REALMS       = 197;
    public static final int CACHE_FLUSH_THIS_REALM       = 198;
    public static final int ATTR_STATUS_MESSAGE          = 158;
    public static final int ATTR_SERVICE_DATA            = 164;


    //
    // Size of a certificate hash, as used by makeCertificateHash().
    //
    public static final int      CERT_HASH_SIZE = 20;

	/** This constant specifies the type of transaction that has
	 * to be performed on the policy server. It is used by the method <code>transact</code>.
	 */
    public static final int AZ_SERVER      = 0 ;

    /** This constant specifies the type of transaction that has
	 * to be performed on the policy server. It is used by the method <code>transact</code>.
	 */
    public static final int AUTH_SERVER     = 1 ;

    /** This constant specifies the type of transaction that has
	 * to be performed on the policy server. It is used by the method <code>transact</code>.
	 */
    public static final int ACCT_SERVER     = 2 ;


    //
    // Handle to the AgentAPI object.
    //
    protected long       handle = 0;

    /**
     * Leaves handle at 0, so every connection-gated call returns NOCONNECTION until handle is
     * nonzero. The Java code in this class only ever sets handle back to 0, in unInit.
     */
    public AgentAPI() {
    }

  
    static final int VERSION = 0x600;

    
    /**
     * Called once, from the static initializer, after the library loads.
     */
    private static native void initialize();

    /**
     * The public wrappers below do the argument and connection checks. A subclass calling these
     * protected natives directly bypasses all of those checks.
     */
    protected native int javaagent_api_init(InitDef idefs);

    protected native int javaagent_api_unInit();

    protected native int javaagent_api_isProtected(String agent_name,
                                          ResourceContextDef context,
                                          RealmDef realm,
                                          String agent_ip);
    
    protected native int javaagent_api_login(String agent_name,
                                      ResourceContextDef context,
                                      RealmDef realm,
                                      UserCredentials user_creds,
                                      SessionDef session,
                                      AttributeList attributes,
                                      String agent_ip);

    protected native int javaagent_api_validate(String agent_name,
                                         ResourceContextDef context,
                                         RealmDef realm,
                                         UserCredentials user_creds,
                                         SessionDef session,
                                         AttributeList attributes,
                                         String agent_ip);

  /**
   * log_success is a Boolean object rather than a boolean, which lets authorize pass null for it.
   */
  protected native int javaagent_api_authorizeEx(String agent_name,
                                            String action,
                                    ResourceContextDef context,
                                    RealmDef realm,
                                    SessionDef session,
                                    AttributeList attributes,
                                    StringBuffer reason_string,
                                    StringBuffer info_string,
                                    Boolean log_success);

    protected native int javaagent_api_transact(int srv,
                                         BinaryBuffer msg);
    protected native int javaagent_api_doManagement(ManagementContextDef mgmt_ctx,
                                             AttributeList attributes);

    protected native int javaagent_api_makeCertificateHash(BinaryBuffer cert,
                                                    BinaryBuffer hash);
    /**
     * The natives that take handle_com receive the current value of the handle field. The others
     * get no handle argument at all.
     */
    protected native int javaagent_api_logout(long handle_com,
                                       String agent_name,
                                       SessionDef session,
                                       String client_ip);
    protected native int javaagent_api_audit(long handle_com,
                                      String client_ip,
                                      String action,
                                      ResourceContextDef context,
                                      RealmDef realm,
                                      SessionDef session);

    protected native int javaagent_api_updateAttributes(long handle_com,
                                                 String client_ip,
                                                 String username,
                                                 ResourceContextDef context,
                                                 RealmDef realm,
                                                 SessionDef session,
                                                 AttributeList req_attrs,
                                                 AttributeList resp_attrs);
    protected native int javaagent_api_getMaxTunnelBufSize();

    protected native int javaagent_api_tunnel(long handle_com,
                                       short tunnel_service_id,
                                       String agent_ip,
                                       String tunnel_http_method,
                                       ResourceContextDef context,
                                       TunnelServiceRequest tunnel_service_request,
                                       AttributeList resp_attrs);
    
    protected native int javaagent_api_getMaxTransactBufSize();
    
    protected native int javaagent_api_getConfig(InitDef init_ptr,
                                       String section,
                                       String key);

    protected native int javaagent_api_getAgentConfig(long handle_com,
                                            String config_section,
                                            AttributeList config);

    protected native int javaagent_api_getSessionVariables(String session_id,
                                                             ResourceContextDef context,
                                                             AttributeList req_attrs,
							                                 AttributeList resp_attrs,
                                                             String client_ip);

    protected native int javaagent_api_setSessionVariables(String session_id,
                                               ResourceContextDef context,
                                               AttributeList session_vars,
                                               AttributeList resp_attrs,
                                               String client_ip);


    protected native int javaagent_api_delSessionVariables(String session_id,
                                               ResourceContextDef context,
                                               AttributeList req_attrs,
                                               AttributeList resp_attrs,
                                               String client_ip);

    protected native int javaagent_api_createSSOToken(SessionDef session, AttributeList attribute_list, StringBuffer sso_token );

    /**
     * verbose is an int here; the public decodeSSOToken maps true to 1 and false to 0.
     */
    protected native int javaagent_api_decodeSSOToken(String sso_token,
                                                         TokenDescriptor token_desc,
                                                         AttributeList attr_list,
                                                         int verbose,
                                                         StringBuffer decoded_token);


    /** This function initializes the library.
     *
     * @param init_def Pointer to <code>InitDef</code> object that contains all
     *          the definitions needed for the initialization of the classes for
     *          the environment.
     * @return   Integer code denoting status of the call
     *
     *            <br>talbevel.siteminder.javaagent.AgentAPI.SUCCESS
     *
     *            <br>talbevel.siteminder.javaagent.AgentAPI.FAILURE
     */
    public int init(InitDef init_def)
    {
        // Only a null init_def is rejected, with FAILURE. init is not gated on handle, so it can
        // be called while handle is 0, and the native result is returned unchanged.
        int status = FAILURE;

        if (init_def != null)
        {
            status = javaagent_api_init(init_def);
        }

        return status;
    }

    /** Disconnect from the policy server
     * @return   Integer code denoting status of the call
     *
     *            <br>talbevel.siteminder.javaagent.AgentAPI.SUCCESS
     *
     *            <br>talbevel.siteminder.javaagent.AgentAPI.FAILURE
     */

    public int unInit()
    {
        // A second call, or a call on an object whose handle is 0, returns NOCONNECTION without
        // reaching the native side. This is what keeps the call from finalize harmless.
        if (handle == 0)
        {
            return  NOCONNECTION;
        }
        int status = javaagent_api_unInit();
        // handle is cleared whatever status the native call returned. After a failed unInit, every
        // connection-gated call still reports NOCONNECTION.
        handle = 0;
        return  status;
    }

    
    /** Method to see if a particular resource is protected
     *  @param agent_name
     *  @param resource ResourceContextDef object
     *  @param realm RealmDef object
     *  @return   Integer code denoting status of the call
     *
     *            talbevel.siteminder.javaagent.AgentAPI.YES , The resource is protected.
     *
     *            talbevel.siteminder.javaagent.AgentAPI.NO , The resource is not protected.
     *
     *            talbevel.siteminder.javaagent.AgentAPI.FAILURE , The attempt to determine
     *             whether or not the resource is protected failed.
     *
     *            talbevel.siteminder.javaagent.AgentAPI.INVALID_RESCTXDEF Invalid
     *             resource context
     *
     *            talbevel.siteminder.javaagent.AgentAPI.INVALID_REALMDEF Invalid realm
     *             definition
     *
     *            talbevel.siteminder.javaagent.AgentAPI.NOCONNECTION , The connection
     *             to the Policy Server failed
     */
        
    public int isProtected(String agent_name, ResourceContextDef resource, RealmDef realm)
    {
        return (isProtectedEx( agent_name,  resource,  realm, null));
    }
    /**
     * Checks run in a fixed order: connection, then resource, then realm, and the first failure
     * decides the code. agent_name and agent_ip pass through unchecked; isProtected supplies null
     * for agent_ip.
     */
    public int isProtectedEx(String agent_name, ResourceContextDef resource, RealmDef realm, String agent_ip)
    {
        int status = YES;

        if (handle == 0)
        {
            return NOCONNECTION;
        }

        if (resource == null)
        {
            return INVALID_RESCTXDEF;
        }

        if (realm == null)
        {
            return INVALID_REALMDEF;
        }

        status = javaagent_api_isProtected(agent_name, resource, realm,agent_ip);

        return (status);
    }
    
    /** Method to try and log in a particular user.<BR>
     *  @param agent_name
     *  @param resource ResourceContextDef object containing resource information
     *  @param realm information about the realm protecting the resource
     *  @param user_creds <b>UserCredentials</b> object containing credentials
     *                  necessary to authenticate the user
     *  @param session <b>SessionDef</b> object containing session-related
     *                  information
     *  @param attributes list of attributes <b>AttributeList</b> to return.
     *                  This should be the attributes the calling application
     *                  needs for access control
     *
     *  @return  Integer code denoting status of the call
     *
     *            talbevel.siteminder.javaagent.AgentAPI.SUCCESS , The user was successfully authenticated.
     *
     *            talbevel.siteminder.javaagent.AgentAPI.FAILURE , The authentication
     *             attempt failed.
     *
     *            talbevel.siteminder.javaagent.AgentAPI.NOCONNECTION , The connection
     *             to the Policy Server failed
     *
     *            talbevel.siteminder.javaagent.AgentAPI.INVALID_REALMDEF Invalid realm
     *             definition
     *
     *            talbevel.siteminder.javaagent.AgentAPI.INVALID_RESCTXDEF Invalid
     *             resource context
     *
     *            talbevel.siteminder.javaagent.AgentAPI.INVALID_USERCREDS Invalid user
     *             credentials
     *
     *            talbevel.siteminder.javaagent.AgentAPI.INVALID_SESSIONDEF Invalid session
     *             definition
     *
     *            talbevel.siteminder.javaagent.AgentAPI.INVALID_ATTRLIST Invalid attribute
     *             list
     *
     *            talbevel.siteminder.javaagent.AgentAPI.CHALLENGE The user must respond to a challenge.
     */
    public int login(String agent_name, ResourceContextDef resource, RealmDef realm,
                     UserCredentials user_creds, SessionDef session,
                     AttributeList attributes)
    {
        return (loginEx( agent_name,  resource,  realm, user_creds,  session,  attributes, null));
    }
    /**
     * Checks run connection, resource, realm, user_creds, session, then attributes, and only the
     * first failure is reported. Example: with realm and session both null, the result is
     * INVALID_REALMDEF (-51). agent_name and agent_ip are not checked.
     */
    public int loginEx(String agent_name, ResourceContextDef resource, RealmDef realm,
                     UserCredentials user_creds, SessionDef session,
                     AttributeList attributes, String agent_ip)
    {
        int status = YES;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }
        if (resource == null)
        {
            return  INVALID_RESCTXDEF;
        }
        if (realm == null)
        {
            return  INVALID_REALMDEF;
        }
        if (user_creds == null)
        {
            return  INVALID_USERCREDS;
        }
        if (session == null)
        {
            return  INVALID_SESSIONDEF;
        }
        if (attributes == null)
        {
            return  INVALID_ATTRLIST;
        }

        status = javaagent_api_login(agent_name, resource, realm, user_creds,
                                      session, attributes,agent_ip);

        return (status);
    }

    
    /** Method to try to validate that a session id is valid.  This is used in single signon<br>
     *  @param  agent_name
     *  @param  resource        ResourceContextDef object containing resource information
     *  @param  realm           information about the realm protecting the resource
     *  @param  user_creds  UserCredentials object containing credentials
     *                  necessary to authenticate the user
     *  @param  session     SessionDef object updated with status of
     *                                 session
     *  @param  attributes      list of attributes to return.  This should be the
     *                          attributes the calling application needs for
     *                          access control or other purposes
     *  @return    Integer status of the call
     *            talbevel.siteminder.javaagent.AgentAPI.SUCCESS    , The session is valid.
     *
     *
     *            talbevel.siteminder.javaagent.AgentAPI.FAILURE    , The validate call
     *             failed.
     *
     *           talbevel.siteminder.javaagent.AgentAPI.CHALLENGE  The user has to respond
     *             to a challenge.
     *
     *           talbevel.siteminder.javaagent.AgentAPI.INVALID_SESSIONDEF  The session is
     *             invalid.  See info and reason fields of SessionDef.
     *
     *            talbevel.siteminder.javaagent.AgentAPI.NOCONNECTION    , The connection
     *             to the Policy Server failed
     */
    public int validate(String agent_name, ResourceContextDef resource, RealmDef realm, UserCredentials user_creds, SessionDef session, AttributeList attributes)
    {
        return (validateEx(agent_name, resource,  realm,  user_creds,  session,  attributes, null));
    }
    /**
     * Only the connection and session are checked. resource, realm, user_creds and attributes
     * reach the native call as given, including null.
     */
    public int validateEx(String agent_name, ResourceContextDef resource, RealmDef realm, UserCredentials user_creds, SessionDef session, AttributeList attributes, String agent_ip)
    {
        int status = YES;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }
        if (session == null)
        {
            return  INVALID_SESSIONDEF;
        }
        status = javaagent_api_validate(agent_name, resource, realm, user_creds,
                                        session, attributes, agent_ip);


        return (status);
    }
       
    /** Method to determine whether or not a user has authorization to access a
     * particular resource.<br>
     *  @param  agent_name according to policy server realm
     *  @param  action GET or POST according to Http specifications
     *  @param  resource
     *                  Resource / resource information.
     *  @param  realm
     *                  Standard realm definition.
     *  @param  session
     *                  Session definition set with a response from a successful
     *                  login or validate call.
     *  @param  attributes
     *                  Set of attributes to be returned with a response regarding
     *                  being authorized to access a resource.
     *
     *  @return    Integer status of the call
     *            talbevel.siteminder.javaagent.AgentAPI.SUCCESS   , The user has permission to access the resource.
     *
     *
     *            talbevel.siteminder.javaagent.AgentAPI.FAILURE   , The authorization check
     *             failed.
     *
     *           talbevel.siteminder.javaagent.AgentAPI.UNRESOLVED  , The Authorization
     *             was unable to be completed for some reason
     *
     *            talbevel.siteminder.javaagent.AgentAPI.NO  , The authorization failed, user
     *             did not have permission to access the resource.
     *
     *            talbevel.siteminder.javaagent.AgentAPI.NOCONNECTION     , The connection
     *             to the Policy Server failed
     */

    public int authorize(String agent_name,
                         String action,
                    ResourceContextDef resource,
                    RealmDef realm,
                    SessionDef  session,
                    AttributeList attributes) 
    {
        return (authorizeEx(agent_name,action, resource, realm,session,attributes,null,null,null));
    }
  /**
   * Session is checked before resource and realm, unlike loginEx. With session and resource both
   * null, the result is INVALID_SESSIONDEF (-53). reason_string, info_string and log_success pass
   * through unchecked, and authorize sends null for all three.
   */
  public int authorizeEx(String agent_name,
                         String action,
                    ResourceContextDef resource,
                    RealmDef realm,
                    SessionDef  session,
                    AttributeList attributes,
                    StringBuffer reason_string,
                    StringBuffer info_string,
                    Boolean log_success)
    {
        int status = NO;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }
        if (session == null)
        {
            return  INVALID_SESSIONDEF;
        }
        if (resource == null)
        {
            return  INVALID_RESCTXDEF;
        }
        if (realm == null)
        {
            return  INVALID_REALMDEF;
        }
        if (attributes == null)
        {
            return  INVALID_ATTRLIST;
        }

        status = javaagent_api_authorizeEx(agent_name,action, resource, realm, session,
                                   attributes, reason_string ,info_string, log_success);
       return (status);
    }
    
    /** Execute the management function described in mgmt_ctx.
     *
     *  @param context
     *                  Management context to execute.
     *  @param attributes
     *                  List of attributes being passed into the management context.
     *
     *  @return   Integer code denoting status of the call
     *
     *            <br>talbevel.siteminder.javaagent.AgentAPI.SUCCESS        , The operation
     *             completed successfully.
     *
     *            <br>talbevel.siteminder.javaagent.AgentAPI.FAILURE        , An error occurred
     *             during the requested operation.
     *
     *            <br>talbevel.siteminder.javaagent.AgentAPI.INVALID_MGMTCTXDEF
     *
     *           <br><br>talbevel.siteminder.javaagent.AgentAPI.INVALID_ATTRLIST
     *
     *            <br>talbevel.siteminder.javaagent.AgentAPI.NOCONNECTION     , The connection
     *             to the Policy Server failed
     */

    public int doManagement(ManagementContextDef context,
                            AttributeList attributes)
    {
        // Checks the connection, then context, then attributes; the first failure decides the
        // code.
        int status = NO;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }
        if (context == null)
        {
            return  INVALID_MGMTCTXDEF;
        }
        if (attributes == null)
        {
            return  INVALID_ATTRLIST;
        }
        status = javaagent_api_doManagement(context, attributes);

       return (status);
    }

    /** Execute a transaction with the Policy Server. Constants for the transaction
     * type are AZ_SERVER, AUTH_SERVER and ACCT_SERVER.
     *
     *  @param transType
     *  @param msg
     *                  Message buffer to be handled.
     *  @return:  Integer status of the call
     *            talbevel.siteminder.javaagent.AgentAPI.SUCCESS , The operation completed
     *             successfully.
     *
     *            talbevel.siteminder.javaagent.AgentAPI.FAILURE , An error occurred during
     *             the requested operation.
     *
     *            talbevel.siteminder.javaagent.AgentAPI.NOCONNECTION   , The connection to
     *             the Policy Server failed
     */

    public int transact(int transType,
                        BinaryBuffer msg)
    {
        // transType is not compared against AZ_SERVER, AUTH_SERVER or ACCT_SERVER; any int goes to
        // the native call as given.
        int status = NO;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }
        // A null msg returns the starting status NO without calling the native side. That result
        // is not one of the negative error codes.
        if (msg == null)
        {
            return  status;
        }
        status = javaagent_api_transact(transType, msg);

       return (status);
    }

    /** Generate the hash value for a given certificate. This call should be used by
     * agents when linking an X.509 certificate with an LDAP user entry to verify
     * the hash-link attribute. The input buffer must
     * be the binary certificate.<BR>
     *  @param cert
     *                  binary certificate to be hashed
     *  @param hash
     *                  The hash value.
     *  @return   Integer code denoting status of the call
     *
     *            <br>talbevel.siteminder.javaagent.AgentAPI.SUCCESS        , The operation
     *             completed successfully.
     *
     *            <br>talbevel.siteminder.javaagent.AgentAPI.FAILURE        , An error occurred
     *             during the requested operation.
     *
     *            <br>talbevel.siteminder.javaagent.AgentAPI.NOCONNECTION   , The connection
     *             to the Policy Server failed
     */

    public int makeCertificateHash(BinaryBuffer cert, BinaryBuffer hash)
    {
        // Connection is checked first. After that, a null cert or hash leaves status at FAILURE
        // and skips the native call.
        int  status = FAILURE;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }
        // This if has no braces and governs only the assignment below it.
        if ((cert != null) && (hash != null))
        status =
            javaagent_api_makeCertificateHash(cert, hash);

       return (status);
    }

    /** Logout the named user.
     *  @param agent_name
     *  @param session session definition object for the session to be logged off
     *  @return   Integer status of the call*
     *            talbevel.siteminder.javaagent.AgentAPI.SUCCESS        , Successful
     *
     *            talbevel.siteminder.javaagent.AgentAPI.FAILURE        , Failed
     *
     *            talbevel.siteminder.javaagent.AgentAPI.NOCONNECTION   , The connection to
     *             the Policy Server failed
     *
     *           talbevel.siteminder.javaagent.AgentAPI.INVALID_SESSIONDEF  , Session
     *             definition was invalid.
     */
    public int logout(String agent_name, SessionDef session)
    {
	return (logoutEx(agent_name, session, null));
    }
    /**
     * Only session is checked; agent_name and agent_ip may be null, and logout passes null for
     * agent_ip. The current handle is handed to the native call explicitly.
     */
    public int logoutEx(String agent_name, SessionDef session, String agent_ip)
    {
        int status = FAILURE;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }

        if (session == null)
        {
            return  INVALID_SESSIONDEF;
        }

        status = javaagent_api_logout(handle, agent_name, session, agent_ip);

       return (status);
    }


    /** Method to write an audit message to the audit log.
     *  @param      client_ip
     *  @param      action
     *  @param     resource
     *  @param     realm
     *  @param     session
     *  @return   Integer result code
     *            talbevel.siteminder.javaagent.AgentAPI.SUCCESS   , The event was successfully
     *             written to the audit log.
     *
     *            talbevel.siteminder.javaagent.AgentAPI.FAILURE   , There was an error
     *             writing to the audit log
     *
     *            talbevel.siteminder.javaagent.AgentAPI.NOCONNECTION   , Agent could not
     *             connect to the Policy Server.
     */

    public int audit(String client_ip, String action, ResourceContextDef resource,
                       RealmDef realm, SessionDef session)
    {
        // Checks session before resource and realm, the same order as authorizeEx. client_ip and
        // action pass through unchecked.
        int status = FAILURE;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }

        if (session == null)
        {
            return  INVALID_SESSIONDEF;
        }

        if (resource == null)
        {
            return  INVALID_RESCTXDEF;
        }

        if (realm == null)
        {
            return  INVALID_REALMDEF;
        }

        status = javaagent_api_audit(handle,client_ip, action, resource, realm, session);

        return  (status);
    }


    /** Method for updating the attributes of a previously authenticated user.
      * This object is for updating the server with attribute information about
      * a user that was initially either authenticated or validated and had
      * a session created for them.
      *
      *  @param  client_ip
      *  @param  username
      *  @param  resource
      *  @param  realm
      *  @param  session
      *  @param  req_attrs
      *  @param  resp_attrs
      *  @return  Integer status of the call.
      *            talbevel.siteminder.javaagent.AgentAPI.SUCCESS  , The attribute update
      *             was successful.
      *
      *            talbevel.siteminder.javaagent.AgentAPI.FAILURE  , The attribute update
      *             failed
      *
      *            talbevel.siteminder.javaagent.AgentAPI.NOCONNECTION  , Could not connect
      *             to the Policy Server
      */

    public int updateAttributes(String client_ip, String username,
                                  ResourceContextDef resource, RealmDef realm,
                                  SessionDef session, AttributeList req_attrs,
                                  AttributeList resp_attrs)
    {
        // A null req_attrs and a null resp_attrs both return INVALID_ATTRLIST (-55), so the code
        // alone does not show which list was missing. client_ip and username are not checked.
        int status = FAILURE;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }

        if (session == null)
        {
            return  INVALID_SESSIONDEF;
        }

        if (resource == null)
        {
            return  INVALID_RESCTXDEF;
        }

        if (realm == null)
        {
            return  INVALID_REALMDEF;
        }

        if (req_attrs == null)
        {
            return  INVALID_ATTRLIST;
        }

        if (resp_attrs == null)
        {
            return  INVALID_ATTRLIST;
        }

        status = javaagent_api_updateAttributes(handle, client_ip, username, resource, realm,
                                         session, req_attrs, resp_attrs);

        return  (status);
    }

    /** Return the maximum iTunnel buffer size
     *   @return  Integer representing the maximum iTunnel buffer size
     */

    public int getMaxTunnelBufSize() 
    {
        // When not connected this returns NOCONNECTION (-3), so a negative result is a status, not
        // a buffer size.
        int status = FAILURE;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }

        status = javaagent_api_getMaxTunnelBufSize();

        return  status;
    }


    /** Method for tunnelling HTTP requests to the policy server.
      *
      * @param tunnel_service_id The id corresponding to the service
      *   request being tunneled.  This parameter has the following possible
      *   values:
      *<br>talbevel.siteminder.javaagent.AgentAPI.AGENT_KEY_UPDATE_CURRENT
      *<br>talbevel.siteminder.javaagent.AgentAPI.AGENT_KEY_UPDATE_NEXT
      *<br>talbevel.siteminder.javaagent.AgentAPI.AGENT_KEY_UPDATE_PERSISTENT
      *<br>talbevel.siteminder.javaagent.AgentAPI.CACHE_FLUSH_ALL
      *<br>talbevel.siteminder.javaagent.AgentAPI.CACHE_FLUSH_ALL_USERS
      *<br>talbevel.siteminder.javaagent.AgentAPI.CACHE_FLUSH_THIS_USER,
      * <br>talbevel.siteminder.javaagent.AgentAPI.CACHE_FLUSH_ALL_REALMS
      *<br>talbevel.siteminder.javaagent.AgentAPI.CACHE_FLUSH_THIS_REALM .
      *
      * @param client_ip The client's IP address.
      * @param http_method The HTTP method type (e.g. POST).
      * @param context The resource context (realm info, resource, etc).
      * @param request The request to send to the server as a
      *   <CODE>TunnelServiceRequest</CODE> object.
      * @param resp_attrs A reference to an AttributeList object.
      *
      * @return An <CODE>int</CODE> representing the return code
      *   from the server. These include:
      *<br>talbevel.siteminder.javaagent.AgentAPI.SUCCESS (= 0)
      *<br>talbevel.siteminder.javaagent.AgentAPI.FAILURE (= {-1})
      *<br>talbevel.siteminder.javaagent.AgentAPI.NOCONNECTION (= {-3})
      *<br>talbevel.siteminder.javaagent.AgentAPI.TIMEOUT (= {-2})
      *<br>talbevel.siteminder.javaagent.AgentAPI.INVALID_TSR
      *<br>talbevel.siteminder.javaagent.AgentAPI.INVALID_ATTRLIST
      */
    public int tunnel(short tunnel_service_id,
                      String client_ip,
                      String http_method,
                      ResourceContextDef context,
                      TunnelServiceRequest request,
                      AttributeList resp_attrs)
    {
        // Only request and resp_attrs are checked after the connection. client_ip, http_method and
        // context go to the native call as given.
        int status = FAILURE;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }

        if (request == null)
        {
            return  INVALID_TSR;
        }

        if (resp_attrs == null)
        {
            return  INVALID_ATTRLIST;
        }

        status =
          javaagent_api_tunnel(handle, tunnel_service_id, client_ip, http_method, context,
                               request, resp_attrs);

        return  (status);
    }

   /** Returns the maximum transaction buffer size
     *  @return    Integer representing the maximum transaction buffer size
     */
    public int getMaxTransactBufSize() 
    {
        // As with getMaxTunnelBufSize, a negative result is NOCONNECTION or a native status, never
        // a size.
        int status = FAILURE;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }

        status = javaagent_api_getMaxTransactBufSize();

        return  status;
    }
        

    /**  Method for getting configuration information.
     *  A null section is passed on as an empty string.
     *
     *  @param init_ptr
     *  @param section
     *  @param key
     *  @return   Integer status of the call
     */
    
    public int getConfig(InitDef init_ptr,
            String section,
            String key)
    {
    // Not gated on handle, so this works before any connection exists. A null init_ptr or key
    // returns FAILURE without calling the native side.
    int status = FAILURE;

    if ((init_ptr != null) && (key != null))
    {
    if (section == null)
    {
        section = "";
    }
    status = javaagent_api_getConfig(init_ptr, section, key);
    }

    return  status;
    }
    /**
     * No argument checks: config_section and config reach the native call as given, and its result
     * is returned directly.
     */
    public int getAgentConfig(String config_section,
                              AttributeList config)
    {
        if (handle == 0)
        {
            return  NOCONNECTION;
        }

        return  javaagent_api_getAgentConfig(handle, config_section, config);
    }

    public int getSessionVariables(String session_id,
                                     ResourceContextDef context,
                                     AttributeList req_attrs,
                                     AttributeList resp_attrs)
    {                                       
        return (getSessionVariablesEx( session_id,  context,  req_attrs, resp_attrs, null));
    }
    /**
     * A null session_id gives INVALID_SESSIONID (-57), not an attribute error. context and client_ip
     * are not checked, and getSessionVariables passes null for client_ip.
     */
    public int getSessionVariablesEx(String session_id,
                                     ResourceContextDef context,
                                     AttributeList req_attrs,
                                     AttributeList resp_attrs,
									 String client_ip)
    {
        int status = YES;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }
        if (session_id == null)
        {
            return  INVALID_SESSIONID;
        }
        if (req_attrs == null)
        {
            return  INVALID_ATTRLIST;
        }
        if (resp_attrs == null)
        {
            return  INVALID_ATTRLIST;
        }

        status = javaagent_api_getSessionVariables(session_id,context,req_attrs, resp_attrs, client_ip);

        return  (status);

    }
    

    public int setSessionVariables(String session_id,
                                    ResourceContextDef context,
                                    AttributeList session_vars,
                                    AttributeList resp_attrs)
    {
       return (setSessionVariablesEx( session_id,  context,  session_vars, resp_attrs, null));
    }
    /**
     * Same checks and order as getSessionVariablesEx, with session_vars in place of req_attrs.
     */
    public int setSessionVariablesEx(String session_id,
                                    ResourceContextDef context,
                                    AttributeList session_vars,
                                    AttributeList resp_attrs,
									String client_ip)
    {
        int status = YES;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }
        if (session_id == null)
        {
            return  INVALID_SESSIONID;
        }
        if (session_vars == null)
        {
            return  INVALID_ATTRLIST;
        }
        if (resp_attrs == null)
        {
            return  INVALID_ATTRLIST;
        }

        status = javaagent_api_setSessionVariables(session_id,context,session_vars, resp_attrs, client_ip);

        return  (status);

    }
    
    public int delSessionVariables(String session_id,
                                     ResourceContextDef context,
                                     AttributeList req_attrs,
                                     AttributeList resp_attrs)
    {
        return (delSessionVariablesEx( session_id,  context,  req_attrs, resp_attrs, null));
    }
    /**
     * Same checks and order as getSessionVariablesEx.
     */
    public int delSessionVariablesEx(String session_id,
                                     ResourceContextDef context,
                                     AttributeList req_attrs,
                                     AttributeList resp_attrs,
									 String client_ip)
    {
        int status = YES;

        if (handle == 0)
        {
            return  NOCONNECTION;
        }
        if (session_id == null)
        {
            return  INVALID_SESSIONID;
        }
        if (req_attrs == null)
        {
            return  INVALID_ATTRLIST;
        }
        if (resp_attrs == null)
        {
            return  INVALID_ATTRLIST;
        }

        status = javaagent_api_delSessionVariables(session_id,context,
                                                   req_attrs, resp_attrs, client_ip);

        return  (status);
    }
    
    /** Create a valid SSO token given a valid session, suitable for creating a persistent cookie to track the user. <br>
     *  @param session a valid session definition<br>
     *  @param attribute_list a list of attributes that the calling application <br>
     *                    would like to be returned<br>
     *  @param sso_token a Java StringBuffer  which will be populated with an <br>
     *                   SSO token string<br>
     *  @return   Integer status of the call
     *           talbevel.siteminder.javaagent.AgentAPI.SUCCESS    , The session token info was gathered successfully.
     *
     *
     *           talbevel.siteminder.javaagent.AgentAPI.FAILURE    , The call failed.
     *
     *           talbevel.siteminder.javaagent.AgentAPI.INVALID_SESSIONDEF  The session is invalid.
     *
     *           talbevel.siteminder.javaagent.AgentAPI.INVALID_ATTRLIST  The attribute list is invalid.
     */

   public int createSSOToken(SessionDef session, AttributeList attribute_list, StringBuffer sso_token )
       {
       // Not gated on handle, so only the arguments are checked, in the order session, sso_token,
       // attribute_list. A null sso_token returns plain FAILURE (-1) rather than an INVALID_ code.
       int status = FAILURE;

       if (session == null)
           {
           return INVALID_SESSIONDEF;
           }
       if (sso_token == null)
           {
           return FAILURE;
           }
       if (attribute_list == null)
           {
           return INVALID_ATTRLIST;
           }


       status = javaagent_api_createSSOToken(session, attribute_list, sso_token );
       return status;
       }

   /** This method decodes a Single Signon Token and returns the result in string format
     *  @param sso_token SSO token string
     *  @param token_desc blank TokenDescriptor object which to populate
     *  @param attr_list list of attributes that the calling application
     *                   would like to be returned
     *  @param verbose option to have verbose string output from the decoder
     *  @param decoded_token a Java StringBuffer  which will be populated with
     *                 an unencrypted string version of the token
     *  @return  Integer status of the call
     */


    public int decodeSSOToken(String sso_token, TokenDescriptor token_desc,
			      AttributeList attr_list, boolean verbose,
			      StringBuffer decoded_token)
		{
		// Not gated on handle. Only sso_token and attr_list are checked; token_desc and
		// decoded_token pass through as given.
		int status = FAILURE;
		int bverbose = 0; //default to false

		if (sso_token == null)
				{
				return FAILURE;
				}
		if (attr_list == null)
				{
				return INVALID_ATTRLIST;
				}
		// The native method takes verbose as an int, so true becomes 1 and false stays 0.
		if (verbose)
			{
			bverbose = 1;
			}


		status = javaagent_api_decodeSSOToken(sso_token, token_desc, attr_list, bverbose, decoded_token);
		return (status);
		}

      
    /**
     * The garbage collector decides when, or whether, this runs. An explicit unInit is the only
     * way here to disconnect at a known point.
     */
    @Override
    protected void finalize() 
    {
        unInit();
    }

    /**
     * Runs once, when the class is first initialized. Every Throwable is caught and only printed,
     * so the class still loads even when a library or initialize() fails. Any later call to a
     * native method would then throw UnsatisfiedLinkError instead of returning a status code.
     */
    static
    {
	    // All three loads share one try block, so a failure in one load skips every load after it
	    // in this list.
	    try
		{
            //
            //	Now try to load the Siteminder Java AgentAPI library.
            //
			System.loadLibrary("smcommonutil");
			System.loadLibrary("smerrlog");
			System.loadLibrary("smjavaagentapi");
		}
	    catch (Throwable t)
		{
	       System.out.println("FATAL ERROR: Exception from System.loadLibrary " + t.toString());
		}
        try
		{
	       // This runs even when a load above failed. Its own failure is caught separately, so it
	       // cannot stop class initialization either.
	       initialize();
		}
		catch (Throwable t)
		{
	       System.out.println("FATAL ERROR: Exception from AgentAPI.initialize() " + t.toString());
		}	   
    }

    /**
     * Writes to standard output, the same stream the static initializer uses to report load
     * failures.
     */
    protected void dumpString( String s )
    {
        System.out.println( s );
    }

	/** Constant value for RequestAttribute Flag */
	public static final int SM_AGENTAPI_REQATTR_FLAGS_NONE	= 0x0000;

	/** Constant value for Delete Flag */
	public static final int SM_AGENTAPI_REQATTR_FLAGS_DELETE	= 0x0001;

	/** Constant value for ResponseAttribute Flag */
	public static final int SM_AGENTAPI_RESPATTR_FLAGS_NONE	= 0x0000;

	/** Constant value for ResponseAttribute Flag */
	public static final int SM_AGENTAPI_RESPATTR_FLAGS_UNRESOLVED	= 0x0002;
}
