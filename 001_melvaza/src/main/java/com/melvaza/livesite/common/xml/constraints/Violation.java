package com.melvaza.livesite.common.xml.constraints;

import java.util.Arrays;

import org.dom4j.Node;

/**
 * Serializable list of details which may be localized (using {@link #getMessageKey()} as a key into a {@link MessageBundle})
 * by the consumer of this information. Each instance represents the necessary related information to
 * report a specific {@link Constraint} violation.
 *
 */
public class Violation
{
    /**  */
    protected final String mMessageKey;

    /**  */
    protected final String[] mMessageArgs;

    /**
     * @param messageKey String key into a {@link MessageBundle} containing a localizable message describing the violation
     * @param node Containing node where violation occurred. May be {@code null}.
     * @param messageArgs any applicable
     */
    public Violation(final String messageKey, final Node node, final Object... messageArgs)
    {
    	//Make message Args best-effort to lenient with consumers at the time of retrieval.
    	//The message may, or may not, error out in unique circumstances.
        mMessageKey = messageKey;
        // Slot 0 always holds the node's unique path, or null for a null node, and the given
        // arguments follow. For example, (key, node, 2, 3) gives [path, "2", "3"].
        mMessageArgs = new String[messageArgs.length + 1];
        mMessageArgs[0] = (node == null ? null : node.getUniquePath());
        for (int i = 0; i < messageArgs.length; i++)
        {
            // String.valueOf turns a null argument into the text "null", so only slot 0 can hold a
            // real null.
            mMessageArgs[i + 1] = String.valueOf(messageArgs[i]);
        }
    }

    /** @return Used as a lookup key into a {@link MessageBundle} in order to write out a specific error.  */
    public String getMessageKey()
    {
        return mMessageKey;
    }

    /** @return Whatever, properly-typed, arguments are common for this particular violation's representative  */
    public String[] getMessageArgs()
    {
        // Returns the internal array itself, so changing it alters this violation's equality and
        // hash.
        return mMessageArgs;
    }

    /**
     * Simple implementation to keep simple logs short.
     * Does NOT defer to any {@link MessageBundle} or {@link ResourceBundle}.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        final StringBuilder buf = new StringBuilder();
        // Example output: key(/a/b, 2, 3).
        buf.append(mMessageKey).append("(");
        for (int i = 0; i < mMessageArgs.length; i++)
        {
            if (i != 0)
            {
                buf.append(", ");
            }
            buf.append(mMessageArgs[i]);
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * @see Object#hashCode()
     * @see Arrays#hashCode(Object[])
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Built from the same fields as equals, so equal violations hash alike.
        result = prime * result + Arrays.hashCode(mMessageArgs);
        result = prime * result + ((mMessageKey == null) ? 0 : mMessageKey.hashCode());
        return result;
    }

    /**
     * @see Object#equals(Object)
     * @see String#equals(Object)
     * @see Arrays#equals(Object[], Object[])
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final Violation other = (Violation) obj;
        if (mMessageKey == null)
        {
            if (other.mMessageKey != null)
            {
                return false;
            }
        }
        else if (!mMessageKey.equals(other.mMessageKey))
        {
            return false;
        }
        // Nodes are compared only through their unique path. Different nodes at the same path with
        // the same arguments are therefore equal.
        if (!Arrays.equals(mMessageArgs, other.mMessageArgs))
        {
            return false;
        }
        return true;
    }

}
