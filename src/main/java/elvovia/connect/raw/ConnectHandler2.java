/*
 * Speaks a line-based text protocol to one server over a plain socket: the requests built here are
 * tab-separated fields ending in a carriage return. makeSimpleRequest writes a request, then polls
 * the input stream until the count of newline bytes received equals the count last set by
 * setServerMustReturnParametersAmmountTo. Every public request method sets that count first, so
 * this field is shared state that must match the request about to be sent. createSockets must run
 * before any request: EstablishConnection and fxEstablishConnection open the socket and log in,
 * while requestLoginAndHistAndLastCandles opens its own socket and sends the login and two queries
 * in one write. Replies are then compared with fixed answers, cut into fixed-width names, split at
 * commas, or handed to the Formater.
 */
package elvovia.connect.raw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

public class ConnectHandler2 
{
	private String sLoginName;
	private String sLoginPassword;
	private String sHost;
	private int iPort;
	private long lServerWaitTimeOut;
	
	private static final char ch13 = 13;
	private static final char ch10 = 10;
	private static final char ch9 = 9;
	
	/**
	 * CRLF byte pair; requestLoginAndHistAndLastCandles finds the boundaries between replies by
	 * searching for it.
	 */
	private static final byte[] bmEndofStream = {ch13,ch10};
	
	protected static final String str13 = "\r";
	protected static final String str10 = "\n";
	protected static final String str9 = "\t";
	
	/**
	 * Whole expected replies, compared byte for byte with the CRLF included.
	 */
	private static final byte[] bmFalse = "false\r\n".getBytes();
	private static final byte[] bmTrue = "true\r\n".getBytes();
	
	/**
	 * Milliseconds slept between polls in makeSimpleRequest; the two SESSION_ values are the
	 * states its loop ends on.
	 */
	private static final int iVeryQuickPause = 100; 
	private static final int SESSION_EOF_REACHED = 3;
	private static final int SESSION_TIME_OUT = 1;
	
	private Socket socketServer;
	private OutputStream osServer;
	private InputStream isServer;
	private String sSelfName;
	private boolean bDebugOn = false;
	
	/**
	 * Number of newline bytes makeSimpleRequest waits for before it returns; it is set right
	 * before each request.
	 */
	private int iMaxIndexReqParams;
	/**
	 * Expected login reply, which is the login name followed by CRLF. Each constructor builds it,
	 * so it follows the name given there.
	 */
	byte[] bmSuccessLoginString;
    
	private Formater formaterObj;

	public ConnectHandler2()
	{
		// Defaults: fixed credentials, host and port, the name shown in debug output, and a
		// 15-second reply timeout.
		sLoginName = "guest";
		sLoginPassword = "guest";
		sHost="203.0.113.5";
		sSelfName = "ConnectHandler2";
		iPort = 6013;
		lServerWaitTimeOut = 15000;
		
		bmSuccessLoginString = (sLoginName+str13+str10).getBytes();
		
		formaterObj = new Formater();
	}
	public ConnectHandler2(String _sLoginName, String _sLoginPassword,String _sHost,String _sSelfName,int _iPort,long _lServerWaitTimeOut)
	{
		sLoginName = _sLoginName;
		sLoginPassword = _sLoginPassword;
		sHost=_sHost;
		sSelfName = _sSelfName;
		iPort = _iPort;
		lServerWaitTimeOut = _lServerWaitTimeOut;
		
		bmSuccessLoginString = (sLoginName+str13+str10).getBytes();
		
		formaterObj = new Formater();
	}
	
	protected void createSockets() throws Exception
	{
			socketServer = new Socket(sHost,iPort);
			osServer = socketServer.getOutputStream();
			isServer = socketServer.getInputStream();
	}
	
	public void EstablishConnection() throws Exception
	{
		byte[] returnBm;
		setServerMustReturnParametersAmmountTo(1);

		String sLogin = generateLoginString();
		try
		{
			createSockets();
			returnBm = makeSimpleRequest("Login",sLogin);
		}
		catch(Exception e)
		{
			throw new Exception( "EstablishConnection: Exception="+e.toString());
		  }
		
		// Login succeeds only when the whole reply is exactly the name plus CRLF, so any extra or
		// missing byte fails it.
		if( checkTwoBmForEqual(returnBm,bmSuccessLoginString) == false)
		{
			throw new Exception( "EstablishConnection: Login failure! user="+ sLoginName);
		  }
	  }
	public void fxEstablishConnection() throws Exception
	{
		byte[] returnBm;
		setServerMustReturnParametersAmmountTo(1);

		String sLogin = generateLoginString();
		try
		{
			createSockets();
			returnBm = makeSimpleRequest("Login",sLogin);
		}
		catch(Exception e)
		{
			throw new Exception( "fxEstablishConnection: Exception="+e.toString());
		}
		// This check is looser than the one in EstablishConnection. Only the first name-length
		// bytes of the reply must equal the name, so text after the name is accepted.
		if(compareStringsLimit(returnBm, sLoginName.getBytes(), sLoginName.length()) == false)
		{
			throw new Exception( "fxEstablishConnection: Login failure! user="+ sLoginName);
		}
	}
	/**
	 * Each close has its own try. A failure in one, or a null stream before createSockets has run,
	 * still lets the others close.
	 */
	public void CloseConnection()
	{
		try
		{
			isServer.close();
		}catch(Exception e){}
		try
		{
			osServer.close();
		}catch(Exception e){}
		try
		{
			socketServer.close();
		}catch(Exception e){}
		
	}
 public boolean MakePingCommand()
 {
	    byte[] returnBm;
	    boolean bPingStatus = false;

		try
		{
			setServerMustReturnParametersAmmountTo(1);

			String sPingRequest = "p"+str13;
			returnBm = makeSimpleRequest("Ping", sPingRequest);
			// Status is true only when the reply is exactly the bmFalse bytes. Any other reply, or
			// any exception including a timeout, leaves it false.
			bPingStatus = checkTwoBmForEqual(returnBm, bmFalse);
		}catch(Exception e){}
		
		return(bPingStatus );
  }
	public String[] GetSheetNames() throws Exception
	{
			setServerMustReturnParametersAmmountTo(1);

			return( GetVARIOUSNames("GetSheetNames", "") );
	}
	public String[] GetNotesNames(String sSheetName) throws Exception
	{
			setServerMustReturnParametersAmmountTo(1);

			return( GetVARIOUSNames("GetNotesNames", sSheetName) );
	}
	public String[] GetFieldNames(String sSheetName) throws Exception
	{
			setServerMustReturnParametersAmmountTo(1);

			return( GetVARIOUSNames("GetFieldNames", sSheetName) );
	}

/**
 * Sends the operation name, plus a tab and the sheet name when that name is not empty, and cuts
 * the reply into 15-byte names that are not trimmed. Bytes past the last full block are dropped: a
 * 47-byte reply gives three names from bytes 0 to 44 and loses the last 2.
 */
private String[] GetVARIOUSNames(String sVAR,String sSheetName) throws Exception
{
	 	int BlockSize = 15;
	 		 

		String sGetVARNamesRequest = sVAR;
	 	if(sSheetName.compareTo("")==0)
		 {
			 sGetVARNamesRequest = sGetVARNamesRequest + str13;
		 }else
		 	 {
			   sGetVARNamesRequest = sGetVARNamesRequest +str9+ sSheetName +str13;
			 }
	 	
		byte[] serverReturn = makeSimpleRequest(sVAR,sGetVARNamesRequest);
		int arrivedSections = serverReturn.length / BlockSize;
        String[] smVARNames = new String[arrivedSections];
		for( int i = 0; i < arrivedSections; i++)
		{
			smVARNames[i] = new String(serverReturn,(BlockSize*i),BlockSize);
		  }
				
		return (smVARNames);
}

 public String[] GetHistCandle(String sNote,String sSheet,String sField,int Period) throws Exception
 {
	setServerMustReturnParametersAmmountTo(1);

	 String sOperationName = "GetHistCandle";
	 // On the wire the field order is sheet, note, field, period, which differs from the parameter
	 // order.
	 String sReadDataRequest = sOperationName + str9 + sSheet + str9 + sNote + str9 + sField + str9 + Period+str13;
	 
	 byte[] bb = makeSimpleRequest(sOperationName,sReadDataRequest);
	 // An empty reply, or one whose first byte is 'f', yields an empty array.
	 if(bb.length == 0 || bb[0] == 'f')
	 {
		return(new String[0]);
	 }
	 // The last two bytes of the reply are left out; the formatter reads the rest.
	 ByteArrayInputStream bais = new ByteArrayInputStream(bb,0,(bb.length - 2));
	 return( formaterObj.converVectorToBmString( formaterObj.dcmprsS(bais) ) );
	}
public String[] GetLastCandle(String sNote,String sSheet,String sField,int Period) throws Exception
 {
	 setServerMustReturnParametersAmmountTo(1);

	 String sOperationName = "GetLastCandle";
	 String sReadDataRequest = sOperationName + str9 + sSheet + str9 + sNote + str9 + sField +str9+Period+str13;	 
	 byte[] bb = makeSimpleRequest(sOperationName,sReadDataRequest);

	 return(decompoziteGetLastCandleReq(bb));
}
/**
 * Splits at the seventh comma: output[1] is the text before it and output[0] is the rest. When the
 * text has fewer than seven commas, the whole text comes back as one element.
 */
private String[] decompoziteGetLastCandleReq(byte[] bb)
{
	// Uses the same empty-or-'f' rule as GetHistCandle.
	if(bb.length == 0 || bb[0] == 'f')
	 {
		return(new String[0]);
	 }

	 String fullText = new String(bb);
	 int lastPos = 0;
	 // indexOf returns -1 when no further comma exists; the increment turns that into 0, which
	 // ends the loop. For "a,b,c,d,e,f,g,h" the seventh comma is at index 13, so lastPos is 14,
	 // output[1] is "a,b,c,d,e,f,g" and output[0] is "h".
	 for(int i=0;i<7;i++)
	 { lastPos = fullText.indexOf(",",lastPos); lastPos++; if(lastPos == 0){ break; } }
	 String[] output;
	 if (lastPos == 0 ) { output = new String[1]; output[0] = fullText; }
	 else{ output = new String[2]; output[1] = new String(bb,0,(lastPos-1)); output[0] = new String(bb,lastPos,(fullText.length() - lastPos)); }
			
	return(output);	
}
/**
 * Writes the request, then every 100 ms reads whatever bytes are available and appends them,
 * counting newline bytes across blocks. The loop ends once the running count equals
 * iMaxIndexReqParams, checked for equality after each block. If no newline-bearing data arrives
 * within lServerWaitTimeOut milliseconds, it throws instead.
 */
protected byte[] makeSimpleRequest(String sOperationName,String sRequest) throws Exception
{
	osServer.write(sRequest.getBytes());
	osServer.flush();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	long lTimeSearch = System.currentTimeMillis();
	int iState = 0;
	int iIndexReqParams = 0;
	int iBytes_recived = 0;
	while(iState!= SESSION_EOF_REACHED && iState!= SESSION_TIME_OUT)
	{

	  try {
		   Thread.sleep(iVeryQuickPause);
		  }
	   catch(InterruptedException e){ Thread.currentThread().interrupt(); throw e; }

	   int iAmmount = isServer.available();
	   if(iAmmount > 0)
	   {
	      byte[] bmBlock = new byte[iAmmount];
	      iAmmount = isServer.read(bmBlock);
	      if(iAmmount > 0)
	      {
		  // Counts every newline in the block, so a block that holds several replies adds them all
		  // at once.
		  int iEOFReqBytesAmmount = CheckForBytesAmmountInByteArray(bmBlock,iAmmount,0,(byte)'\n');
			  if(iEOFReqBytesAmmount != -1)
			  {
			  iIndexReqParams+= iEOFReqBytesAmmount;
			  if(bDebugOn){System.out.println(sSelfName+": Parameter(s)="+iIndexReqParams+" Server have returned.");}
			  if(iMaxIndexReqParams == iIndexReqParams )
			  {

			  iState = SESSION_EOF_REACHED;
			  if(bDebugOn){System.out.println(sSelfName+": Session EOF REACHED!");}
			  }
			  out.write(bmBlock,0,iAmmount);
			  iBytes_recived += iAmmount;
			  // Only blocks that contain a newline restart the timeout clock; data without a
			  // newline does not.
			  lTimeSearch = System.currentTimeMillis();
			  }else{
				out.write(bmBlock,0,iAmmount);
				iBytes_recived += iAmmount;
				}
	    }
	  }else
	       {
		   // This is checked only on polls that find nothing to read. With the default 15000 ms it
		   // throws when such a poll comes more than 15 seconds after the request, or after the
		   // last block that held a newline.
		   if(System.currentTimeMillis() > lTimeSearch + lServerWaitTimeOut)
		   {
		   iState = SESSION_TIME_OUT;
		   // The login string carries the password, so it is shown without it.
		   String sShownRequest = sRequest.replace(generateLoginString(), "Login"+str9+sLoginName+str13);
		   if(bDebugOn){System.out.println(sSelfName+": [" + new Date().toString() +"] Session="+sOperationName+" time out occured. req="+sShownRequest+" bytes recived for client="+iBytes_recived);}
		     throw new Exception( "Session="+sOperationName+" time out occured. req="+sShownRequest+" bytes recived for client="+iBytes_recived );
		  }
		 }
	  }

	 return(out.toByteArray());
}
/**
 * Returns how many bytes equal b from start_search up to bytearray_length, or -1 when there are
 * none or start_search is past the length. For "ab\ncd\n" and '\n' it returns 2.
 */
private int CheckForBytesAmmountInByteArray(byte bytearray[],int bytearray_length,int start_search,byte b)
{

	if( start_search > bytearray_length ){ return(-1); }

	int counter = 0;
	for(int i = start_search;i<bytearray_length;i++)
	{
	    if(bytearray[i] == b ){ counter++; }
	  }
	if(counter == 0){ return(-1);  }


   return(counter);
}
public void setServerMustReturnParametersAmmountTo(int i)
{
	iMaxIndexReqParams = i;

 }
 /**
  * Opens a fresh socket and sends the login, history and last-candle requests in one write, then
  * waits for three newline bytes. For a reply "user\r\nHIST\r\nLAST\r\n" the positions found are
  * 0, 4, 6, 10, 12, 16, 18. History is therefore bytes 6 to 9 and the last candle is bytes 12 to
  * 15. The history strings come first in the result.
  */
 public String[] requestLoginAndHistAndLastCandles(String sNote,String sSheet,String sField,int Period) throws Exception
 {
	setServerMustReturnParametersAmmountTo(3);
	String sLogin = generateLoginString();

	String sReadDataHistRequest = "GetHistCandle"+str9+sSheet+str9+sNote+str9+sField+str9+Period+str13;
	String sReadDataLastRequest = "GetLastCandle"+str9+sSheet+str9+sNote+str9+sField+str9+Period+str13;

	createSockets();
	byte[] returnBm = makeSimpleRequest("requestLoginAndHistAndLastCandles",sLogin+sReadDataHistRequest+sReadDataLastRequest);	 
	
	int blocksPositions[] = findPositionsOfOcuranceBminBm(returnBm,bmEndofStream);

	// Slots 2 and 3 bound the second reply without its CRLF.
	ByteArrayInputStream bais = new ByteArrayInputStream(returnBm,blocksPositions[2],(blocksPositions[3]-blocksPositions[2]));
	// As in GetHistCandle, an empty history or one starting with 'f' gives no candles.
	Vector ret1 = (blocksPositions[3] == blocksPositions[2] || returnBm[blocksPositions[2]] == 'f') ? new Vector() : formaterObj.dcmprsS(bais);

	// Slots 4 and 5 bound the third reply, which is split in the same way as a GetLastCandle
	// answer.
	byte[] bmLastCandles = new byte[blocksPositions[5]-blocksPositions[4]];
	System.arraycopy(returnBm,blocksPositions[4],bmLastCandles,0,bmLastCandles.length);
	String[] ret2 = decompoziteGetLastCandleReq(bmLastCandles);
	int i = 0;
	String bmRetStr[] = new String[(ret1.size() + ret2.length )];

	for(int j=0;j<ret1.size();j++){ bmRetStr[i++] = (String)ret1.elementAt(j); }
	for(int z=0;z<ret2.length;z++){bmRetStr[i++] = ret2[z];}
	
	return(bmRetStr);
  }
/**
 * makeSimpleRequest builds this same string again to hide the password in timeout messages.
 */
private String generateLoginString()
{
	return ("Login"+str9+sLoginName+ch9+sLoginPassword+str13);
  }
/**
 * Returns a ten-slot array. Slot 0 is 0, and each match of bmWhat adds its start index and the
 * index just past it, so the matches fill slots 1 to 8 in pairs.
 */
private int[] findPositionsOfOcuranceBminBm(byte[] bmWhereSearch, byte[] bmWhat)
{
	
	int ret[] = new int[10];
	int z=0;
	ret[z++] = 0;
	byte b = bmWhat[0];

	for(int i = 0;i<bmWhereSearch.length;i++)
	{
	    if(bmWhereSearch[i] == b )
		    {
		    	if (checkTwoBmForEqual(bmWhereSearch,i,bmWhat,0,bmWhat.length))
		        {
		    	ret[z++] = i;
		    	ret[z++] = i+bmWhat.length;
		    	}
		    }
	  }

   return(ret);
}
/**
 * Makes one block per separator found. The separator must occur at least once, because with no
 * match the count comes back as -1.
 */
private byte[][] splitBMbyBM(byte[] bmforsplit,byte[] bmSep)
{
		int blocks = findAllOcurancesOfSpecBmInBm(bmforsplit,bmSep);
	    byte[][] ret = new byte[blocks][];
	    
		for(int i=0;i<blocks;i++)
		{
			ret[i] = getBmBlockFormBM(bmforsplit,bmSep,i);
		}
		
		return( ret );
}
/**
 * Block n runs from the start of separator n-1 (or from 0 for block 0) to the start of separator
 * n, so every block after the first begins with the separator bytes. In "ab\r\ncd\r\n", block 0 is
 * "ab" and block 1 is "\r\ncd". At least n+1 separators must exist.
 */
private byte[] getBmBlockFormBM(byte[] bmWhereSearch, byte[] bmWhat, int iBlockNumber)
{
	byte b = bmWhat[0];
	int counter = 0;

	int iBlockFrom = 0;
	int iBlockTo = 0;

	for(int i = 0;i<bmWhereSearch.length;i++)
	{
	    if(bmWhereSearch[i] == b )
		    {  
		    	if (checkTwoBmForEqual(bmWhereSearch,i,bmWhat,0,bmWhat.length)) 
		        {
		    	   if(counter == iBlockNumber)
		    	   {
		               iBlockTo = i;
		    		   break;
		    		 }
		    	counter++;	
		    	iBlockFrom = i;
		    	}
		    }
	  }

	byte[] ret = new byte[iBlockTo-iBlockFrom];
	System.arraycopy(bmWhereSearch,iBlockFrom,ret,0,ret.length);

   return(ret);
}
/**
 * Tests only the positions whose byte equals the first byte of bmWhat. It returns -1 rather than 0
 * when there is no match.
 */
private int findAllOcurancesOfSpecBmInBm(byte[] bmWhereSearch, byte[] bmWhat)
{
	byte b = bmWhat[0];
	int counter = 0;
	
	for(int i = 0;i<bmWhereSearch.length;i++)
	{
	    if(bmWhereSearch[i] == b )
		    {  
		    	if (checkTwoBmForEqual(bmWhereSearch,i,bmWhat,0,bmWhat.length))
		        {counter++;}
		    }
	  }
	if(counter == 0){ return(-1); }

   return(counter);
}
/**
 * True only when both ranges fit inside their arrays and hold the same bytes. A range that runs
 * past either end gives false, not an exception.
 */
private boolean checkTwoBmForEqual(byte[] one,int oneStart,byte[] two,int twoStart,int length)
{

	  if( one.length < (oneStart + length) ){return( false );}
	  if( two.length < (twoStart + length) ){return( false );}
	  for(int i=0;i<length;i++)
	  {
	      if(one[oneStart+i] != two[twoStart+i]){ return(false);}
	    }
      return( true );
  }
private boolean checkTwoBmForEqual(byte one[],byte two[])
{

	  if(one.length == two.length)
	  {
	      for(int i=0;i<one.length;i++)
	      {
	          if(one[i] != two[i]){ return(false);}
	        }
	  }else{
			 return(false);
	       }
      return( true );
  }
/**
 * Compares only the first limitSize bytes, so both arrays must be at least that long.
 */
public boolean compareStringsLimit(byte[] oneStr,byte[] twoStr,int limitSize)
{
	for(int i=0;i<limitSize;i++)
	{
	    if(oneStr[i] != twoStr[i]) { return(false); }
	  }

	return(true);
  }

	/**
	 * Returns the whole reply, terminator included, decoded with the default charset.
	 */
	public String fxOpen(String sViewName, String sTableName, String sFields)throws Exception
	{
		String sOpenRequest = "Open"+str9+sViewName+str9+sTableName+str9+sFields+str13;
		setServerMustReturnParametersAmmountTo(1);
		return( new String(makeSimpleRequest("request_fxOpen",sOpenRequest)) );
	}
	public String fxGet(String sViewName)throws Exception
	{
		String sOpenRequest = "G"+str9+sViewName+str13;
		setServerMustReturnParametersAmmountTo(1);
		return( new String(makeSimpleRequest("request_fxGet",sOpenRequest)) );
	}
	/**
	 * cmd is sent unchanged, so the caller supplies the tabs and the final carriage return.
	 * Success needs the reply to be exactly "true" plus CRLF.
	 */
	public void makeReqestAndEualuateAnswer(String cmd) throws Exception
	{
		setServerMustReturnParametersAmmountTo(1);

        byte[] returnBm = makeSimpleRequest("makeReqestAndEualuateAnswer", cmd);

          if( checkTwoBmForEqual(returnBm,bmTrue) == false)
          {
              throw new Exception( "makeReqestAndEualuateAnswer: Command send failure! cmdr="+ cmd);
            }

	}
	
	/**
	 * Sent in the signature field when fxAddSend receives a null sign.
	 */
	protected static final String FOREX_COMMAND_SIGNING_NONE = "подпись не используется";
	/**
	 * With args {"x","y"} and sign "s", the request sent is "Add\tx\ty\ts\r".
	 */
	public String fxAddSend(String [] args,String sign)throws Exception
	{
		if(args== null){ throw new Exception("Specified arguments is null.");}
		StringBuffer sb = new StringBuffer();
		sb.append("Add");
        for(int i=0;i<args.length;i++)
        {
        	sb.append(str9);
            sb.append(args[i]);
        }
        sb.append(str9);
        if(sign == null){ sb.append(FOREX_COMMAND_SIGNING_NONE); }else { sb.append(sign);}
    	sb.append(str13);         

		setServerMustReturnParametersAmmountTo(1);
		return( new String(makeSimpleRequest("request_fxAdd",sb.toString())) );
	  }
	
	/**
	 * Host and port, with "null" when no host is set.
	 */
	@Override
	public String toString()
	{
		return (sHost==null?"null":sHost)+":"+String.valueOf(iPort);
	}
}
