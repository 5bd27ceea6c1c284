/*
 * Exercises uploading end to end. A session from SessionDispatcher.aquireSession sends values to a
 * DServerStub server, and poll reads them back through a view of a second ConnectHandler2. Some
 * checks capture stdout, where the sessions print values as sheet : note.field -> value. Two tests
 * depend on the working directory: one writes and deletes fixed file names there, and the
 * MultiSheetSessionMaintaner test needs DserverAPI.cfg there.
 */
package pt.dserver.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dserver.DServerStub;
import elvovia.connect.raw.ConnectHandler2;
import proxy.util.config.ConfigData;

/**
 * Each uploader pauses 5 s before it connects, so every check polls the stand-in for 20 s at most.
 */
public class UploadTest
{
    /**
     * Each test starts its own server, on a free port or on a chosen one. The field stays null
     * until then, which tearDown allows for.
     */
    private DServerStub stub;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() throws Exception
    {
        if (stub != null)
            stub.stop();
    }

    private ConnectHandler2 reader() throws Exception
    {
        ConnectHandler2 ch = new ConnectHandler2("guest", "guest", "127.0.0.1", "reader", stub.getPort(), 2000);
        ch.EstablishConnection();
        return ch;
    }

    /**
     * The sheet's notes with their values of the fields, sorted, once they equal the expected or
     * the time is up.
     */
    private String poll(String sheet, String fields, String expected) throws Exception
    {
        ConnectHandler2 ch = reader();
        ch.fxOpen("check" + sheet, sheet, fields);
        String got = null;
        // Re-reads every 200 ms until the sorted answer equals expected or 20 s pass. Either way
        // it returns the last answer, so assertEquals shows what actually arrived.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !expected.equals(got); Thread.sleep(200))
        {
            String[] notes = ch.fxGet("check" + sheet).trim().split(";");
            Arrays.sort(notes);
            got = String.join(";", notes);
        }
        ch.CloseConnection();
        return got;
    }

    private static IDServerSession session(String sheet, int port, String fieldsMapper, String instrMapper, boolean needSnapshot, boolean noSend, boolean strict)
    {
        // The session is named after the sheet plus _session. That name also names the snapshot
        // file checked in fullFormMapsFiltersAndCanSendNothing.
        return SessionDispatcher.aquireSession(sheet + "_session", sheet, "127.0.0.1", "guest", "guest", port, 2000, 60000, true, fieldsMapper, instrMapper, needSnapshot, noSend, strict);
    }

    private static String captureOut(Runnable r)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush puts every println into the buffer at once. The finally block restores the
        // real stdout even when r throws.
        System.setOut(new PrintStream(captured, true));
        try
        {
            r.run();
        }
        finally
        {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    public void uploadsTheLastValueOfEachFieldToTheSheet() throws Exception
    {
        stub = new DServerStub(0, "guest", "guest");
        IDServerSession s = SessionDispatcher.aquireSession("up", "SHEET1", "127.0.0.1", "guest", "guest", stub.getPort(), 2000, 60000);
        // GAZP gets two Bid values, and only the later one, 119.9, may show. SIBN has no Ask,
        // which shows as an empty last column.
        s.sendData("Bid", "GAZP", "119.8");
        s.sendData("Bid", "GAZP", "119.9");
        s.sendData("Ask", "GAZP", "120.8");
        s.sendData("Bid", "SIBN", "50.1");
        assertEquals("GAZP,119.9,120.8;SIBN,50.1,", poll("SHEET1", "Bid,Ask", "GAZP,119.9,120.8;SIBN,50.1,"));
    }

    @Test
    public void switchFilesInTheWorkingDirectory() throws Exception
    {
        stub = new DServerStub(0, "guest", "guest");
        File[] files = {new File("DserverAPI.verbose"), new File("DserverAPI_filedsMapper.cfg"), new File("DserverAPI_instrMapper.cfg")};
        try
        {
            // The files' contents are minimal: an empty verbose file, plus mapper files that turn
            // Bid into BID and GAZP into GAZP_MM.
            Files.write(files[0].toPath(), new byte[0]);
            Files.write(files[1].toPath(), "Bid = BID\n".getBytes());
            Files.write(files[2].toPath(), "GAZP = GAZP_MM\n".getBytes());
            String out = captureOut(() -> SessionDispatcher.aquireSession("wd", "SHEET2", "127.0.0.1", "guest", "guest", stub.getPort(), 2000, 60000).sendData("Bid", "GAZP", "1"));
            assertTrue(out, out.contains("SHEET2 : GAZP_MM.BID -> 1"));
        }
        finally
        {
            // These files sit in the shared working directory, so finally always deletes them to
            // keep other sessions from reading them.
            for (File f : files)
                f.delete();
        }
    }

    @Test
    public void fullFormMapsFiltersAndCanSendNothing() throws Exception
    {
        stub = new DServerStub(0, "guest", "guest");
        File fields = folder.newFile("fields.cfg");
        File instruments = folder.newFile("instruments.cfg");
        Files.write(fields.toPath(), "Bid = BID\n".getBytes());
        Files.write(instruments.toPath(), "GAZP = GAZP_MM\n".getBytes());
        String out = captureOut(() ->
        {
            // A strict session keeps only values whose field and instrument both map. Bid for GAZP
            // becomes GAZP_MM.BID, while Ask for GAZP and Bid for SIBN are dropped, as the polls
            // below confirm.
            IDServerSession strict = session("STRICT", stub.getPort(), fields.getPath(), instruments.getPath(), false, false, true);
            strict.sendData("Bid", "GAZP", "1");
            strict.sendData("Ask", "GAZP", "2");
            strict.sendData("Bid", "SIBN", "3");
            // A session that is not strict passes an unmapped field unchanged but still maps the
            // instrument, giving GAZP_MM.Ask.
            session("MAPPED", stub.getPort(), fields.getPath(), instruments.getPath(), false, false, false).sendData("Ask", "GAZP", "4");
            // With needSnapshot and noSend set, the value is printed and a snapshot file is
            // written, but no note reaches the sheet.
            session("NOSEND", stub.getPort(), fields.getPath(), instruments.getPath(), true, true, false).sendData("Bid", "GAZP", "5");
            // With null mapper paths, names stay as they were sent.
            session("UNMAPPED", stub.getPort(), null, null, false, false, false).sendData("Bid", "GAZP", "6");
        });
        assertTrue(out, out.contains("STRICT : GAZP_MM.BID -> 1") && out.contains("NOSEND : GAZP_MM.BID -> 5"));

        // STRICT is viewed through the mapped field name BID, because that is where its value was
        // stored.
        assertEquals("GAZP_MM,1,", poll("STRICT", "BID,Ask", "GAZP_MM,1,"));
        assertEquals("GAZP_MM,4", poll("MAPPED", "Ask", "GAZP_MM,4"));
        assertEquals("GAZP,6", poll("UNMAPPED", "Bid", "GAZP,6"));
        ConnectHandler2 ch = reader();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !Arrays.asList(ch.GetSheetNames()).contains("NOSEND         "); )
            Thread.sleep(200); // the no-send uploader connects and opens its writer all the same
        assertTrue(Arrays.asList(ch.GetSheetNames()).contains("NOSEND         "));
        assertArrayEquals(new String[0], ch.GetNotesNames("NOSEND"));
        assertArrayEquals(new String[]{"GAZP_MM        "}, ch.GetNotesNames("STRICT"));
        ch.CloseConnection();
        assertTrue(new File("snapshots", "NOSEND_session_snapshot.txt").exists());
    }

    @Test
    public void retriesUntilTheServerIsUp() throws Exception
    {
        // Takes a free port and releases it again, so nothing is listening there when the session
        // first tries to connect.
        int port;
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            port = probe.getLocalPort();
        }
        SessionDispatcher.aquireSession("late", "LATE", "127.0.0.1", "guest", "guest", port, 2000, 60000).sendData("Bid", "EUR", "1.8788");
        // A value sent before any server listened must survive the failed attempt and arrive once
        // DServerStub binds that port.
        Thread.sleep(6000); // past the uploader's first try
        stub = new DServerStub(port, "guest", "guest");
        assertEquals("EUR,1.8788", poll("LATE", "Bid", "EUR,1.8788"));
    }

    @Test
    public void multiSheetMaintainerKeepsOneSessionPerSheet() throws Exception
    {
        ConfigData config = new ConfigData(new BufferedReader(new FileReader("DserverAPI.cfg")));
        // The server takes its port and credentials from the same DserverAPI.cfg that the
        // maintainer reads, so the two meet.
        stub = new DServerStub(Integer.parseInt(config.getParameter("port")), config.getParameter("user"), config.getParameter("pass"));
        MultiSheetSessionMaintaner msm = new MultiSheetSessionMaintaner();
        msm.sendData("MMVB", "Bid", "GAZP", "119.8");
        msm.sendData("MMVB", "Ask", "GAZP", "120.8");
        msm.sendData("RTS", "Bid", "SIBN", "50.1");
        assertEquals("GAZP,119.8,120.8", poll("MMVB", "Bid,Ask", "GAZP,119.8,120.8"));
        assertEquals("SIBN,50.1", poll("RTS", "Bid", "SIBN,50.1"));
        // Both MMVB values must have gone through one session: exactly one live thread carries the
        // sheet's name.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("MMVB")).count());
    }
}
