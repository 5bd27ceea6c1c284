/*
 * Rebuilds candle lines from a candle-history block: dcmprsS unwraps Base64, then GZIP, and
 * collects every line into a Vector. converVectorToBmString copies such a Vector into a String
 * array of the same size.
 */
package elvovia.connect.raw;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Reads a candle-history block: the candle lines, one candle a line, GZIP-compressed and then
 * Base64-encoded, so that the block holds no CR or LF.
 */
public class Formater
{
	public Vector<String> dcmprsS(InputStream isBlock) throws Exception
	{
		// Decoding undoes the encoding in reverse order, Base64 first and GZIP second; bytes
		// become text in the platform's default charset.
		BufferedReader brLines = new BufferedReader(new InputStreamReader(new GZIPInputStream(Base64.getDecoder().wrap(isBlock))));
		Vector<String> vLines = new Vector<String>();
		String sLine;
		while((sLine = brLines.readLine()) != null)
		{
			vLines.addElement(sLine);
		}
		brLines.close();
		return(vLines);
	}
	public String[] converVectorToBmString(Vector vLines)
	{
		String[] smLines = new String[vLines.size()];
		vLines.copyInto(smLines);
		return(smLines);
	}
}
