package talbevel.siteminder.javaagent;

/**
 * The credentials a user logs in with.
 */
public class UserCredentials
{
    /** The user's name. */
    public String name;
    /** The user's password. */
    public String password;
}
