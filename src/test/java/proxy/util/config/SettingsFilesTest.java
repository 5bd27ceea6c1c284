/*
 * Feeds the same four lines to ConfigData and SimpleMapper and checks the rules they share. A line
 * starting with # or holding no = is skipped, key and value are trimmed, and only the first =
 * splits.
 */
package proxy.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import p.assets.SimpleMapper;

public class SettingsFilesTest
{
    /**
     * Of these four lines only " Bid = BID " and "url = a=b" make pairs, which is why the table
     * size is 2.
     */
    private static final String LINES = "#Bid = BID\nno pair here\n Bid = BID \nurl = a=b\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void configDataSkipsCommentsAndSplitsAtTheFirstEquals() throws Exception
    {
        ConfigData config = new ConfigData(new BufferedReader(new StringReader(LINES)));
        assertEquals("BID", config.getParameter("Bid"));
        assertEquals("a=b", config.getParameter("url"));
        assertEquals(2, config.getConfigsHashtable().size());
    }

    @Test
    public void simpleMapperReadsTheSameRulesAndGivesNullWithoutItsFile() throws Exception
    {
        File f = folder.newFile("map.cfg");
        Files.write(f.toPath(), LINES.getBytes());
        SimpleMapper mapper = new SimpleMapper(f);
        assertEquals("BID", mapper.getMapping("Bid"));
        assertEquals("a=b", mapper.getMapping("url"));
        assertNull(mapper.getMapping("#Bid"));
        assertNull(mapper.getMapping("no pair here"));
        // For a missing file, the constructor does not throw; the mapper simply answers null.
        assertNull(new SimpleMapper(new File(folder.getRoot(), "missing.cfg")).getMapping("Bid"));
    }
}
