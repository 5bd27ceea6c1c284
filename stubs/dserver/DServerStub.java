/*
 * D-server stand-in. The real market-data server can't be had here, so this small server,
 * written from what ConnectHandler2, MDsrvUploader and Util send and expect, keeps sheets of
 * notes and fields in memory and answers their tab-separated requests on 127.0.0.1 only.
 * It is for the tests and for manual runs, not a replacement of the real server.
 *
 * Start from the project's root: java stubs/dserver/DServerStub.java [port] [user] [pass]
 * (defaults 6013 guest guest, the values of DserverAPI.cfg).
 */
package dserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class DServerStub
{
    private static final String FALSE = "false";
    private static final String TRUE = "true";

    private final String user;
    private final String pass;
    private final ServerSocket serverSocket;
    private final List<Socket> clients = new ArrayList<>();

    // sheet -> note -> field -> last value
    private final Map<String, Map<String, Map<String, String>>> sheets = new LinkedHashMap<>();
    // sheet -> fields used in it
    private final Map<String, Set<String>> sheetFields = new LinkedHashMap<>();
    // sheet TAB note TAB field -> ticks {arrival millis, value}
    private final Map<String, List<String[]>> ticks = new LinkedHashMap<>();
    // view -> sheet, bound by OpenWriter or Open
    private final Map<String, String> viewSheets = new LinkedHashMap<>();
    // view -> fields, made by Open
    private final Map<String, String[]> viewFields = new LinkedHashMap<>();

    /**
     * Listens on 127.0.0.1 at once; port 0 takes a free port.
     */
    public DServerStub(int port, String user, String pass) throws Exception
    {
        this.user = user;
        this.pass = pass;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "DServerStub-accept");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6013;
        DServerStub stub = new DServerStub(port, args.length > 1 ? args[1] : "guest", args.length > 2 ? args[2] : "guest");
        System.out.println("D-server stand-in listening on 127.0.0.1:" + stub.getPort());
        Thread.currentThread().join();
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    /**
     * Closes the listening socket and every open connection.
     */
    public void stop() throws Exception
    {
        serverSocket.close();
        synchronized (clients)
        {
            for (Socket s : clients)
                s.close();
        }
    }

    private void acceptLoop()
    {
        try
        {
            while (true)
            {
                Socket s = serverSocket.accept();
                synchronized (clients)
                {
                    clients.add(s);
                }
                Thread t = new Thread(() -> serve(s), "DServerStub-connection");
                t.setDaemon(true);
                t.start();
            }
        }
        catch (Exception e)
        {
            // the listening socket was closed
        }
    }

    /**
     * Requests end in CR; each one is answered with one line ending in CRLF, in order.
     */
    private void serve(Socket s)
    {
        boolean loggedIn = false;
        try (InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream())
        {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1)
            {
                if (b != '\r')
                {
                    line.write(b);
                    continue;
                }
                String request = new String(line.toByteArray());
                line.reset();
                if (!request.equals("p"))
                    System.out.println(request);
                String[] parts = request.split("\t", -1);
                byte[] reply;
                if (parts[0].equals("Login"))
                {
                    loggedIn = parts.length == 3 && parts[1].equals(user) && parts[2].equals(pass);
                    reply = (loggedIn ? user : FALSE).getBytes();
                }
                else
                {
                    reply = loggedIn ? answer(parts, request) : FALSE.getBytes();
                }
                out.write(reply);
                out.write("\r\n".getBytes());
                out.flush();
            }
        }
        catch (Exception e)
        {
            // the connection was closed
        }
    }

    private synchronized byte[] answer(String[] parts, String request)
    {
        try
        {
            switch (parts[0])
            {
                case "OpenWriter":
                    sheet(parts[1]);
                    viewSheets.put(parts[2], parts[1]);
                    return TRUE.getBytes();
                case "WriteD":
                    return writeD(parts[1], request.split("\t", 3)[2]).getBytes();
                case "GetSheetNames":
                    return names(sheets.keySet());
                case "GetNotesNames":
                    return names(sheets.getOrDefault(parts[1], new LinkedHashMap<>()).keySet());
                case "GetFieldNames":
                    return names(sheetFields.getOrDefault(parts[1], new LinkedHashSet<>()));
                case "GetHistCandle":
                    return histCandles(candles(parts));
                case "GetLastCandle":
                    List<String> candles = candles(parts);
                    return (candles.isEmpty() ? FALSE : candles.get(candles.size() - 1)).getBytes();
                case "Open":
                    sheet(parts[2]);
                    viewSheets.put(parts[1], parts[2]);
                    viewFields.put(parts[1], parts[3].split(","));
                    return TRUE.getBytes();
                case "G":
                    return view(parts[1]).getBytes();
                case "Add":
                    return add(parts).getBytes();
                default:
                    return FALSE.getBytes();
            }
        }
        catch (Exception e)
        {
            return FALSE.getBytes();
        }
    }

    private Map<String, Map<String, String>> sheet(String name)
    {
        sheetFields.computeIfAbsent(name, k -> new LinkedHashSet<>());
        return sheets.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private void store(String sheet, String note, String field, String value)
    {
        sheet(sheet).computeIfAbsent(note, k -> new LinkedHashMap<>()).put(field, value);
        sheetFields.get(sheet).add(field);
        ticks.computeIfAbsent(sheet + "\t" + note + "\t" + field, k -> new ArrayList<>())
                .add(new String[] { String.valueOf(System.currentTimeMillis()), value });
    }

    /**
     * Items are "len instrument len field len value " with lengths in characters. Nothing is
     * stored unless every item parses.
     */
    private String writeD(String view, String items)
    {
        String sheet = viewSheets.get(view);
        if (sheet == null)
            return FALSE;
        List<String> parsed = new ArrayList<>();
        int pos = 0;
        while (pos < items.length())
        {
            int space = items.indexOf(' ', pos);
            int end = space + 1 + Integer.parseInt(items.substring(pos, space));
            if (items.charAt(end) != ' ')
                return FALSE;
            parsed.add(items.substring(space + 1, end));
            pos = end + 1;
        }
        if (parsed.size() % 3 != 0)
            return FALSE;
        for (int i = 0; i < parsed.size(); i += 3)
            store(sheet, parsed.get(i), parsed.get(i + 1), parsed.get(i + 2));
        return TRUE;
    }

    /**
     * Each name cut or right-padded with spaces to 15 bytes, all in one run.
     */
    private byte[] names(Set<String> names)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String name : names)
        {
            byte[] block = new byte[15];
            Arrays.fill(block, (byte) ' ');
            byte[] bytes = name.getBytes();
            System.arraycopy(bytes, 0, block, 0, Math.min(15, bytes.length));
            out.write(block, 0, 15);
        }
        return out.toByteArray();
    }

    /**
     * The candles of one note's field, oldest first, in periods counted from the epoch:
     * "yyyyMMdd,HHmmss,open,high,low,close,ticks". Values that are not numbers are left out.
     */
    private List<String> candles(String[] parts)
    {
        long period = Long.parseLong(parts[4]) * 1000;
        List<String> candles = new ArrayList<>();
        long start = -1;
        String open = null, high = null, low = null, close = null;
        int count = 0;
        for (String[] tick : ticks.getOrDefault(parts[1] + "\t" + parts[2] + "\t" + parts[3], new ArrayList<>()))
        {
            double value;
            try
            {
                value = Double.parseDouble(tick[1]);
            }
            catch (NumberFormatException e)
            {
                continue;
            }
            long tickStart = Long.parseLong(tick[0]) / period * period;
            if (tickStart != start)
            {
                if (count > 0)
                    candles.add(candle(start, open, high, low, close, count));
                start = tickStart;
                open = high = low = tick[1];
                count = 0;
            }
            if (value > Double.parseDouble(high))
                high = tick[1];
            if (value < Double.parseDouble(low))
                low = tick[1];
            close = tick[1];
            count++;
        }
        if (count > 0)
            candles.add(candle(start, open, high, low, close, count));
        return candles;
    }

    private static String candle(long start, String open, String high, String low, String close, int count)
    {
        String time = new SimpleDateFormat("yyyyMMdd,HHmmss").format(new Date(start));
        return time + "," + open + "," + high + "," + low + "," + close + "," + count;
    }

    /**
     * Every candle but the last, one a line, GZIP-compressed and then Base64-encoded.
     */
    private static byte[] histCandles(List<String> candles) throws Exception
    {
        if (candles.size() < 2)
            return FALSE.getBytes();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped))
        {
            for (String candle : candles.subList(0, candles.size() - 1))
                gz.write((candle + "\n").getBytes());
        }
        return Base64.getEncoder().encode(zipped.toByteArray());
    }

    /**
     * For each note of the view's sheet: the note and its values of the view's fields,
     * comma-separated; notes separated by ';'.
     */
    private String view(String view)
    {
        String[] fields = viewFields.get(view);
        if (fields == null)
            return FALSE;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> note : sheets.get(viewSheets.get(view)).entrySet())
        {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(note.getKey());
            for (String field : fields)
                sb.append(',').append(note.getValue().getOrDefault(field, ""));
        }
        return sb.toString();
    }

    /**
     * Add TAB sheet TAB note, then field and value pairs, then the sign as the last field.
     */
    private String add(String[] parts)
    {
        if (parts.length < 6 || parts.length % 2 != 0)
            return FALSE;
        for (int i = 3; i < parts.length - 1; i += 2)
            store(parts[1], parts[2], parts[i], parts[i + 1]);
        return TRUE;
    }
}
