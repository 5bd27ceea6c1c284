/*
 * Checks ToutStorage's purge on placeData and Util's three post-string formats. data backdates a
 * value's arrival mark by age, so with expiry 50 and age 1000 the value is already 950 ms past its
 * life.
 */
package pt.dserver.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;

public class StorageTest
{
    private static StoreData<String> data(StoreKey key, String value, long expiry, long age)
    {
        StoreData<String> d = new StoreData<String>(key, value, expiry);
        d.setMark(System.currentTimeMillis() - age);
        return d;
    }

    private static List<Object> values(ArrayList<StoreData> queue)
    {
        List<Object> values = new ArrayList<Object>();
        for (StoreData d : queue)
            values.add(d.getData());
        return values;
    }

    @Test
    public void placeDataPurgesOnlyTheExpiredHeadOfTheSameKeysQueue()
    {
        ToutStorage store = new ToutStorage();
        StoreKey a = new StoreKey("Bid", "GAZP");
        StoreKey b = new StoreKey("Ask", "GAZP");
        StoreKey c = new StoreKey("Bid", "SIBN");
        store.placeData(a, data(a, "a1", 50, 1000));
        store.placeData(b, data(b, "b1", 60000, 0));
        store.placeData(b, data(b, "b2", 50, 1000));
        store.placeData(c, data(c, "c1", 50, 1000));
        // A new but equal key finds a's queue. Placing a2 purges the expired a1 at its head.
        store.placeData(new StoreKey("Bid", "GAZP"), data(a, "a2", 50, 0));
        store.placeData(b, data(b, "b3", 50, 0));

        HashMap<StoreKey, ArrayList<StoreData>> pool = store.requestData();
        assertEquals(Arrays.asList("a2"), values(pool.get(a)));
        // b1 is fresh at the head, so the expired b2 behind it stays: purging stops at the first
        // live value. c1 stays because nothing more was placed for c.
        assertEquals(Arrays.asList("b1", "b2", "b3"), values(pool.get(b)));
        assertEquals(Arrays.asList("c1"), values(pool.get(c)));
        // requestData hands over the whole pool, so a second call with nothing new gives null.
        assertNull(store.requestData());
    }

    @Test
    public void postStrings()
    {
        HashMap<StoreKey, ArrayList<StoreData>> map = new LinkedHashMap<StoreKey, ArrayList<StoreData>>();
        StoreKey gazp = new StoreKey("Bid", "VERYLONGNAME123");
        StoreKey sibn = new StoreKey("Ask", "SIBN");
        map.put(gazp, new ArrayList<StoreData>(Arrays.asList(data(gazp, "119.8", 1000, 0))));
        map.put(sibn, new ArrayList<StoreData>(Arrays.asList(data(sibn, "1 234567890123456", 1000, 0))));

        // WriteD writes each part as its length, a space, the text and a space, for example "15
        // VERYLONGNAME123 ". The inner space of the 17-character value stays.
        assertEquals("WriteD\tCH\t15 VERYLONGNAME123 3 Bid 5 119.8 4 SIBN 3 Ask 17 1 234567890123456 \r",
                Util.generatePostStringD("CH", map));
        // Both fixed-width forms cut or pad each part, so the long value becomes 1 2345678901234.
        assertEquals("Write12\tCH\tVERYLONGNAME  Bid          119.8        SIBN  Ask1 2345678901234\r",
                Util.generatePostString_old("CH", map));
        assertEquals("WriteR\tCH\tVERYLON  Bid          119.8   SIBN  Ask1 2345678901234\r",
                Util.generateTickPostString("CH", map));
        // A null or empty map gives null rather than an empty post.
        assertNull(Util.generatePostStringD("CH", null));
        assertNull(Util.generatePostStringD("CH", new HashMap<StoreKey, ArrayList<StoreData>>()));
    }
}
