/*
 * Holds key/value settings in a table, filled from a reader of "key=value" lines. Lines starting
 * with "#" and lines without "=" are skipped. Keys and values are trimmed before storage, and
 * later duplicates overwrite earlier ones.
 */
package proxy.util.config;

import java.io.BufferedReader;
import java.util.Hashtable;
import java.util.Map;

public class ConfigData
{
    protected Hashtable<String, String> hConfigTable = new Hashtable<>();

    public ConfigData()
    {

    }

    public ConfigData(BufferedReader bfr_config) throws Exception
    {
        this();
        loadConfiguration(bfr_config);
    }

    public void loadConfiguration(BufferedReader bfr_config) throws Exception
    {
        try
        {
            String str_line;
            while ((str_line = bfr_config.readLine()) != null)
            {
                // Only a "#" in the very first column marks a comment, so an indented "#" line
                // that contains "=" is still loaded.
                if (str_line.startsWith("#")) continue;   //it's a comment

                // Splits at the first "=", so "url = a=b" yields key "url" and value "a=b".
                int pos = str_line.indexOf("=");
                if (pos == -1) continue; //invalid pair - no '=' in line.

                String key = str_line.substring(0, pos);
                String val = str_line.substring(pos + 1);

                //remove spaces
                setParameter(key.trim(), val.trim());
            }
        }
        catch (Exception e)
        {
            // Any failure, including I/O errors from readLine, is rethrown with only the original
            // exception's text.
            throw new Exception("Error load/parce config flow. exception=" + e.toString());
        }
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : hConfigTable.entrySet())
        {
            sb.append(e.getKey());
            sb.append("=");
            sb.append(e.getValue());
            sb.append("\r\n");
        }
        return sb.toString();
    }

    public void setParameter(String key, String value)
    {
        hConfigTable.put(key, value);
    }

    public String getParameter(String key)
    {
        return hConfigTable.get(key);
    }

    public void removeParameter(String key)
    {
        hConfigTable.remove(key);
    }

    /**
     * Returns the live table itself, so changes through it affect this object.
     */
    public Hashtable getConfigsHashtable()
    {
        return hConfigTable;
    }


}
