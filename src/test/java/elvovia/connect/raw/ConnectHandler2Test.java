/*
 * Drives ConnectHandler2 against a DServerStub server on a free local port. setUp starts the
 * server and logs one client in, and tearDown closes both. Each test checks one feature: login and
 * ping, writing notes and reading 15-byte names, candles, views, and time-outs.
 */
package elvovia.connect.raw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import dserver.DServerStub;
import pt.dserver.storage.StoreData;
import pt.dserver.storage.StoreKey;
import pt.dserver.storage.Util;

public class ConnectHandler2Test
{
	private DServerStub stub;
	private ConnectHandler2 ch;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the server take a free port, which client reads back through getPort.
		stub = new DServerStub(0, "guest", "guest");
		ch = client("guest", stub.getPort(), 2000);
		ch.EstablishConnection();
	}

	@After
	public void tearDown() throws Exception
	{
		ch.CloseConnection();
		stub.stop();
	}

	private static ConnectHandler2 client(String sPass, int iPort, long lTimeOut)
	{
		return new ConnectHandler2("guest", sPass, "127.0.0.1", "test", iPort, lTimeOut);
	}

	private static void assertMessage(String sPart, Exception e)
	{
		assertTrue(e.getMessage(), e.getMessage().contains(sPart));
	}

	@Test
	public void loginAndPing() throws Exception
	{
		assertTrue(ch.MakePingCommand());
		ConnectHandler2 chFx = client("guest", stub.getPort(), 2000);
		chFx.fxEstablishConnection();
		chFx.CloseConnection();
		// A wrong password fails with a message that names the user but not the password.
		assertEquals("EstablishConnection: Login failure! user=guest", assertThrows(Exception.class, () -> client("wrong", stub.getPort(), 2000).EstablishConnection()).getMessage());
		assertEquals("fxEstablishConnection: Login failure! user=guest", assertThrows(Exception.class, () -> client("wrong", stub.getPort(), 2000).fxEstablishConnection()).getMessage());
	}

	@Test
	public void namesAsFifteenByteBlocks() throws Exception
	{
		// OpenWriter must bind the view to a sheet before WriteD posts to it. The last check shows
		// that posting to an unbound view fails.
		ch.makeReqestAndEualuateAnswer("OpenWriter\tMMVB\tview1\r");
		HashMap<StoreKey, ArrayList<StoreData>> map = new HashMap<StoreKey, ArrayList<StoreData>>();
		for(String sField : new String[]{"Bid", "Ask"})
		{
			StoreKey key = new StoreKey(sField, "GAZP");
			map.put(key, new ArrayList<StoreData>(Arrays.asList(new StoreData<String>(key, "119.8", 60000))));
		}
		ch.makeReqestAndEualuateAnswer(Util.generatePostStringD("view1", map));

		// Names come back padded with spaces to 15 characters, for example MMVB plus 11 spaces.
		assertArrayEquals(new String[]{"MMVB           "}, ch.GetSheetNames());
		assertArrayEquals(new String[]{"GAZP           "}, ch.GetNotesNames("MMVB"));
		String[] smFields = ch.GetFieldNames("MMVB");
		// Sorted, because the field order of the answer follows the HashMap the fields were posted
		// from.
		Arrays.sort(smFields);
		assertArrayEquals(new String[]{"Ask            ", "Bid            "}, smFields);
		assertMessage("Command send failure", assertThrows(Exception.class, () -> ch.makeReqestAndEualuateAnswer(Util.generatePostStringD("unbound", map))));
	}

	@Test
	public void candles() throws Exception
	{
		ch.fxAddSend(new String[]{"FR", "EUR", "Last", "10", "Last", "12", "Last", "9", "Last", "11"}, null);
		// Sleeps past the next whole second plus 20 ms, so the fifth tick opens a new 1-second
		// candle. For example, at 12.345 s it sleeps 1000 − 345 + 20 = 675 ms.
		Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
		ch.fxAddSend(new String[]{"FR", "EUR", "Last", "20"}, null);

		String[] smHist = ch.GetHistCandle("EUR", "FR", "Last", 1);
		assertEquals(1, smHist.length);
		// The history holds the closed candle: open 10, high 12, low 9, close 11, and 4 ticks.
		assertTrue(smHist[0], smHist[0].endsWith(",10,12,9,11,4"));
		String[] smLast = ch.GetLastCandle("EUR", "FR", "Last", 1);
		assertTrue(smLast[0], smLast[0].trim().endsWith(",20,20,20,20,1"));
		// A fresh client that logs in and asks for both gets the history line and then the trimmed
		// last candle.
		assertArrayEquals(new String[]{smHist[0], smLast[0].trim()}, client("guest", stub.getPort(), 2000).requestLoginAndHistAndLastCandles("EUR", "FR", "Last", 1));
		// An instrument with no ticks gives empty arrays, not an exception.
		assertEquals(0, ch.GetHistCandle("USD", "FR", "Last", 1).length);
		assertEquals(0, ch.GetLastCandle("USD", "FR", "Last", 1).length);
		assertEquals(0, client("guest", stub.getPort(), 2000).requestLoginAndHistAndLastCandles("USD", "FR", "Last", 1).length);
	}

	@Test
	public void addedValueShowsInView() throws Exception
	{
		assertEquals("true\r\n", ch.fxOpen("v1", "FR", "Bid,Ask"));
		assertEquals("true\r\n", ch.fxAddSend(new String[]{"FR", "EUR", "Bid", "1.8788"}, null));
		assertEquals("EUR,1.8788,\r\n", ch.fxGet("v1"));
	}

	@Test
	public void requestTimesOutWhenNothingAnswers() throws Exception
	{
		try(ServerSocket ssSilent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			// The server socket accepts the connection but never answers, so the login times out
			// after 300 ms. The message must not contain the password.
			Exception e = assertThrows(Exception.class, () -> client("hidden", ssSilent.getLocalPort(), 300).EstablishConnection());
			assertMessage("time out", e);
			assertFalse(e.getMessage(), e.getMessage().contains("hidden"));
		}
	}
}
