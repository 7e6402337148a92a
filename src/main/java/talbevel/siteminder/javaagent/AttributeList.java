package talbevel.siteminder.javaagent;

import java.util.Vector;

/**
 * A list of attributes, handed to and filled by the calls of AgentAPI.
 */
public class AttributeList
{
    /** The attributes. */
    protected Vector<Attribute> m_attributes = new Vector<Attribute>();

    /**
     * This method adds an attribute to the end of the list.
     */
    public void addAttribute(Attribute attribute)
    {
        // Keeps insertion order and accepts duplicates and nulls; callers read response attributes
        // by position.
        m_attributes.addElement(attribute);
    }

    /**
     * This method gets the number of attributes in the list.
     */
    public int getAttributeCount()
    {
        return m_attributes.size();
    }

    /**
     * This method gets the attribute at the given index.
     */
    public Attribute getAttributeAt(int index)
    {
        // An index outside 0 to getAttributeCount() - 1 throws ArrayIndexOutOfBoundsException.
        return m_attributes.elementAt(index);
    }
}
