package talbevel.siteminder.javaagent;

/**
 * A buffer of bytes, such as a certificate, its hash or a transaction message.
 */
public class BinaryBuffer
{
    /** The bytes. */
    public byte[] data;
}
