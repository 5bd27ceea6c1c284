/*
 * Pairs a key with a queued value, inheriting an expiry clock that starts when the entry is
 * created.
 */
package pt.dserver.storage;

import proxy.util.assets.Expirable;

public class StoreData<TD> extends Expirable
{
    final StoreKey key;
    final TD data;


    public StoreData(StoreKey key, TD data, long expire_tout)
    {
        super(expire_tout);
        this.key = key;
        this.data = data;
    }

    public StoreKey getKey()
    {
        return key;
    }

    public TD getData()
    {
        return data;
    }
}
