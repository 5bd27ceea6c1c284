/*
 * Keeps a queue of pending entries for each key, shared by producer threads and the uploader.
 * placeData appends under the instance lock and first drops expired entries from the queue's head.
 * requestData hands over the whole map at once.
 */
package pt.dserver.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

public class ToutStorage
{

    /**
     * Replaced on every requestData call, so no caller should keep a reference to it.
     */
    protected HashMap<StoreKey, ArrayList<StoreData>> pool = new HashMap<StoreKey, ArrayList<StoreData>>();

    public void placeData(StoreKey key, StoreData data)
    {

        synchronized (this)
        {
            ArrayList<StoreData> sub_queue = pool.get(key);
            if (sub_queue == null)
            {
                sub_queue = new ArrayList<StoreData>();
                pool.put(key, sub_queue);
            }

            ListIterator<StoreData> iter = sub_queue.listIterator();
            while (iter.hasNext())
            {
                StoreData d2 = iter.next();

                if (!d2.isExpired())
                    break;  //queue is sorted by time - no need to check the rest

                iter.remove();  // drop expired item
            }
            // Appended after the purge, keeping each queue in insertion order, which the early
            // break above relies on.
            sub_queue.add(data);
        }
    }

    public HashMap<StoreKey, ArrayList<StoreData>> requestData()
    {
        synchronized (this)
        {
            // Null rather than an empty map tells the caller nothing is pending.
            if (pool.isEmpty())
                return null;

            HashMap tmp = pool;
            // Swapping in a fresh map lets the caller read the returned one without the lock while
            // new writes go elsewhere.
            pool = new HashMap<StoreKey, ArrayList<StoreData>>();
            return tmp;
        }
    }

}
