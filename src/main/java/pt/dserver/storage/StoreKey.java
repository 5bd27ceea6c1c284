/*
 * A map key pairing a field with an instrument name. equals and hashCode compare both parts with
 * Objects.equals, so null parts are allowed, and equal keys built separately find the same entry.
 */
package pt.dserver.storage;

import java.util.Objects;

/**
 * Key of one queue in ToutStorage: one field of one instrument. Keys with the same field and name
 * are equal, so all values for that pair share one queue.
 */
public class StoreKey
{
    private final String field;
    private final String name;

    public StoreKey(String field, String name)
    {
        this.field = field;
        this.name = name;
    }

    public String getField()
    {
        return field;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof StoreKey))
            return false;
        StoreKey other = (StoreKey) o;
        return Objects.equals(field, other.field) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(field, name);
    }

    @Override
    public String toString()
    {
        // Prints as name.field, for example GAZP.Bid.
        return name + "." + field;
    }
}
