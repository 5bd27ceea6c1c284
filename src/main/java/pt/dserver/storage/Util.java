/*
 * Serializes a drained key→entries map into one text command per batch, in three wire formats:
 * length-prefixed ("WriteD"), fixed-width 12/5/15 ("Write12") and fixed-width 7/5/15 ("WriteR").
 * Each format prefixes the command and channel name with tabs, appends one record per queued
 * entry, and ends with a carriage return. Each returns null for a null map or when no records were
 * written. Fixed-width fields are left-padded by NormalizeTo.
 */
package pt.dserver.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * placeholder for some functions releated to this project
 * for instance - data serialization
 */

public class Util
{
    protected Util()
    { }


    // example :  WriteD TEST 6 EURUSD 3 BID 13 1.10859999999
    public static String generatePostStringD(String sChannelName, HashMap<StoreKey, ArrayList<StoreData>> map)
    {
        if (map == null)return null;

        StringBuilder sb = new StringBuilder();
        sb.append("WriteD\t" + sChannelName + "\t");
        int preparedCmds = 0;

        Iterator<Map.Entry<StoreKey, ArrayList<StoreData>>> iter = map.entrySet().iterator();
        while (iter.hasNext())
        {
            ArrayList<StoreData> al = iter.next().getValue();

            // Each entry's data is treated as a String; entries from the session API always carry
            // string values.
            for (StoreData<String> sd : al)
            {
                String instrument = sd.getKey().getName();
                String field = sd.getKey().getField();
                String data = sd.getData();
                sb.append(instrument.length() + " " + instrument + " ");
                sb.append(field.length() + " " + field + " ");
                sb.append(data.length() + " " + data);
                sb.append(" ");
                preparedCmds++;
            }
        }

        sb.append("\r");

        // Checked after the terminator is appended, so a map whose lists are all empty still
        // yields null.
        if (preparedCmds == 0) return null;

        return sb.toString();
    }


    public static String generatePostString_old(String sChannelName, HashMap<StoreKey, ArrayList<StoreData>> map)
    {
        if (map == null)return null;

        StringBuilder sb = new StringBuilder();
        sb.append("Write12\t" + sChannelName + "\t");
        int preparedCmds = 0;

        Iterator<Map.Entry<StoreKey, ArrayList<StoreData>>> iter = map.entrySet().iterator();
        while (iter.hasNext())
        {
            ArrayList<StoreData> al = iter.next().getValue();

            for (StoreData<String> sd : al)
            {
                String str = sd.getKey().getName();
                // The name is cut to 12 characters before padding, so NormalizeTo's trim step
                // never runs for it.
                if (str.length() > 12)
                    str = str.substring(0, 12);
                sb.append(NormalizeTo(str, 12, " "));
                sb.append(NormalizeTo(sd.getKey().getField(), 5, " "));
                sb.append(NormalizeTo(sd.getData(), 15, " "));
                preparedCmds++;
            }
        }

        sb.append("\r");

        if (preparedCmds == 0) return null;

        return sb.toString();
    }

    public static String generateTickPostString(String sChannelName, HashMap<StoreKey, ArrayList<StoreData>> map)
    {
        if (map == null)return null;

        StringBuilder sb = new StringBuilder();
        sb.append("WriteR\t" + sChannelName + "\t");


        int preparedCmds = 0;

        Iterator<Map.Entry<StoreKey, ArrayList<StoreData>>> iter = map.entrySet().iterator();
        while (iter.hasNext())
        {
            ArrayList<StoreData> al = iter.next().getValue();

            for (StoreData<String> sd : al)
            {
                // Names longer than 7 characters are trimmed, then cut to their first 7 characters
                // by NormalizeTo.
                sb.append(NormalizeTo(sd.getKey().getName(), 7, " "));
                sb.append(NormalizeTo(sd.getKey().getField(), 5, " "));
                sb.append(NormalizeTo(sd.getData(), 15, " "));
                preparedCmds++;
            }
        }

        sb.append("\r");

        if (preparedCmds == 0) return null;

        return sb.toString();
    }


    /**
     * Forces a string to exactly lFinLength characters. A longer string is trimmed, then
     * truncated. A shorter one is left-padded with sChar, e.g. "BID" at width 5 becomes "  BID"
     * and "1.10859999999" at width 15 gets two leading spaces.
     */
    protected static String NormalizeTo(String sSrc, int lFinLength, String sChar)
    {
        if (sSrc.length() > lFinLength)
        {
            sSrc = sSrc.trim();
            if (sSrc.length() > lFinLength)
                sSrc = sSrc.substring(0, lFinLength); // keep leading part, drop the rest
        }

        String result = sSrc;
        try
        {
            while (result.length() < lFinLength)
                result = sChar + result;
        } catch (Exception e)
        {
            result = sSrc;
        }

        return result;
    }
}
