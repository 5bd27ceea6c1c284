/*
 * Routes each value to a session kept for its sheet. The constructor reads the connection settings
 * once. sendData is synchronized: it looks up the sheet's session in a map, acquires one on the
 * first value for that sheet, and forwards field, name and value to it. This class never removes a
 * session, so a sheet keeps the first session acquired for it.
 */
package pt.dserver.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;

import proxy.util.config.ConfigData;

/**
 * Keeps one session per sheet. The first value for a sheet acquires its session, named after the
 * sheet, with the settings read once from DserverAPI.cfg in the working directory.
 */
public class MultiSheetSessionMaintaner
{
    /**
     * Keyed by sheet name and filled only inside the synchronized sendData, so two first values
     * for one sheet cannot acquire two sessions.
     */
    protected HashMap<String, IDServerSession> sessions = new HashMap<String, IDServerSession>();
    protected boolean configured = false;
    protected String address;
    protected String user;
    protected String pass;
    protected int port;
    protected long timeout;
    protected long queueTimeout;

    /**
     * When DserverAPI.cfg can't be read, it says so on stdout and sendData sends nothing.
     */
    public MultiSheetSessionMaintaner()
    {
        File configFile = new File("DserverAPI.cfg");
        try (BufferedReader bfr = new BufferedReader(new FileReader(configFile)))
        {
            ConfigData config = new ConfigData(bfr);
            address = config.getParameter("address");
            user = config.getParameter("user");
            pass = config.getParameter("pass");
            port = Integer.parseInt(config.getParameter("port"));
            timeout = Long.parseLong(config.getParameter("timeout"));
            queueTimeout = Long.parseLong(config.getParameter("queueTimeout"));
            // Set last, so a failed read or a failed parse leaves the object unconfigured. For
            // example, a port of "abc" makes Integer.parseInt throw before this line.
            configured = true;
        }
        catch (Exception e)
        {
            System.out.println("DserverAPI config : " + configFile.getAbsolutePath() + " can not be read (" + e + "). Nothing will be sent.");
        }
    }

    public synchronized void sendData(String sheet, String field, String name, String value)
    {
        if (!configured)
            return;

        IDServerSession session = sessions.get(sheet);
        if (session == null)
        {
            // The sheet name is passed twice, once as the session's name and once as its sheet.
            session = SessionDispatcher.aquireSession(sheet, sheet, address, pass, user, port, timeout, queueTimeout);
            sessions.put(sheet, session);
        }
        session.sendData(field, name, value);
    }
}
