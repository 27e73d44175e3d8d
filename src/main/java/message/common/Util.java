/*
 * Static helpers for string padding and null checks, timestamped console logging, memory reports,
 * hex and Base64 conversion, XML entity unescaping, and reading raw or length-prefixed
 * zlib-compressed bytes from streams. streamToInflatedBytes reads the framed bytes and passes them
 * to inflatedBytes. byteArrayToHex relies on byteToInt to treat bytes as unsigned. The nested
 * Performance class times a start/end pair and reports through printMemory, so its output includes
 * the current memory figures.
 */
package message.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class Util
{
	/**
	 * Formats one key/value pair with a trailing space, e.g. ("id", "7") gives "[id: 7] ", so
	 * several pairs can be concatenated.
	 */
	public static String getNameValueString(String sKey, String sValue)
	{
		return "[" + sKey + ": " + sValue + "] ";
	}
	public static void logMessage(String sModule, String sMessage)
	{
		// Prefixes the message with the current time in Date.toString form and the module name in
		// brackets.
		System.out.println(new Date(System.currentTimeMillis()).toString() + " ["+ sModule + "] " + sMessage);
	}
	/**
	 * Pads on the right with spaces to the given width, e.g. ("ab", 5) gives "ab   "; input that
	 * is already as long or longer is returned unchanged, never cut.
	 */
	public static String getSpaced(String sInput, int iMaxColumnLength)
	{
		int iLength = sInput.length();
		if (iLength >= iMaxColumnLength)
			return sInput;
		String sRetSpaces = "";
		for (; iLength < iMaxColumnLength; iLength++)
			sRetSpaces += " ";
		return sInput + sRetSpaces;
	}
	public static boolean isNull(String sInput)
	{
		// Treats null and the empty string alike; a string of spaces does not count as null here.
		return (sInput == null || sInput.equals(""));
	}

	public static KXmlParser createParser(String sInput)
		throws XmlPullParserException, IOException
	{
		// The text is encoded to UTF-8 bytes and read back through a UTF-8 reader, so the parser
		// sees the same characters as the input string.
		ByteArrayInputStream bais = new ByteArrayInputStream(sInput.getBytes("UTF-8"));
		KXmlParser parser = new KXmlParser();
		parser.setInput(new InputStreamReader(bais, "UTF-8"));
		return parser;
	}
	public static byte[] streamToInflatedBytes(DataInputStream dis)
		throws IOException
	{
		// The stream format is a 4-byte big-endian length followed by that many compressed bytes.
		// A length of zero passes an empty array to inflatedBytes, which reports it as cut short.
		int iLength = dis.readInt();
		if (iLength < 0)
			throw new IOException("Invalid length: " + iLength);
		// Initial capacity is capped at 8192 so a large declared length allocates nothing up
		// front; the buffer grows only as bytes arrive, and readFully throws EOFException if the
		// stream ends before iLength bytes.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(iLength, 8192));
		byte[] buf = new byte[8192];
		int iRemaining = iLength;
		while (iRemaining > 0)
		{
			int iChunk = Math.min(iRemaining, buf.length);
			dis.readFully(buf, 0, iChunk);
			bos.write(buf, 0, iChunk);
			iRemaining -= iChunk;
		}
		return inflatedBytes(bos.toByteArray());
	}
	public static byte[] inflatedBytes(byte[] byData)
		throws IOException
	{
		// A fresh Inflater in the default zlib mode is used per call; end() in the finally block
		// releases its native memory on every path, including the ones that throw.
		Inflater inflater = new Inflater();
		inflater.setInput(byData);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try
		{
			// Loops until the inflater reports the end of the compressed stream. Malformed data
			// surfaces as an IOException that carries only the original message, and data that
			// ends before the stream does as an IOException too.
			while (!inflater.finished()) { 
				int count = inflater.inflate(buf);			 
				// A zero count while the inflater still wants input or a dictionary means no
				// progress is possible, and the loop would spin forever without this check.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IOException("Unexpected end of compressed data");
				bos.write(buf, 0, count);
			}
		}
		catch (DataFormatException dfe)
		{
			throw new IOException(dfe.getMessage());
		}	
		finally
		{
			inflater.end();
		}
		return bos.toByteArray();		           
	}   
	/**
	 * Turns bytes into Base64 text using the alphabet in baseTable.
	 */
	public static class Security
	{
		final static String baseTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		public static String encode(byte[] bytes)
		{
			StringBuffer tmp = new StringBuffer();
			int i = 0;
			byte pos = 0;
			// Each full group of three bytes becomes four characters of six bits each; the loop
			// stops before the one or two leftover bytes, e.g. 5 bytes give one group at i=0 and a
			// two-byte tail starting at i=3.
			for (i = 0; i < bytes.length - bytes.length % 3; i += 3)
			{
				// The & 0x3F and & 0xF masks drop the sign bits that >> copies in from negative
				// bytes, keeping each index within 0..63.
				pos = (byte)(bytes[i] >> 2 & 0x3F);
				tmp.append(baseTable.charAt(pos));
				pos = (byte)(((bytes[i] & 0x3) << 4) + (bytes[i + 1] >> 4 & 0xF));
				tmp.append(baseTable.charAt(pos));
				pos = (byte)(((bytes[i + 1] & 0xF) << 2) + (bytes[i +2] >> 6 & 0x3));
				tmp.append(baseTable.charAt(pos));
				pos = (byte)(bytes[i + 2] & 0x3F);
				tmp.append(baseTable.charAt(pos));
				// CRLF follows a group only when (i+2) is a multiple of 56; since i steps by 3,
				// this first happens at i=54.
				if( (i+2) % 56 == 0 )
				{
					tmp.append ("\r\n");
				}
			}
			if (bytes.length % 3 != 0)
			{
				// Two leftover bytes give three characters and one '=', and one leftover byte
				// gives two characters and '=='; the missing low bits of the last character are
				// zeros.
				if (bytes.length % 3 == 2)
				{
					pos = (byte)(bytes[i] >> 2 & 0x3F);
					tmp.append(baseTable.charAt(pos));
					pos = (byte)(((bytes[i] & 0x3) << 4) + (bytes[i + 1] >> 4 & 0xF));
					tmp.append(baseTable.charAt(pos));
					pos = (byte)((bytes[i + 1] & 0xF) << 2) ;
					tmp.append(baseTable.charAt(pos));
					tmp.append("=");
				}
				else if (bytes.length % 3 == 1)
				{
					pos = (byte)(bytes[i] >> 2 & 0x3F);
					tmp.append(baseTable.charAt(pos));
					pos = (byte)((bytes[i] & 0x3) << 4);
					tmp.append(baseTable.charAt(pos));
					tmp.append("==");
				}
			}
			return tmp.toString();
		}
	}
	/**
	 * Reads to end of stream in 1500-byte chunks, blocking while no data is available, and leaves
	 * the stream open.
	 */
	public static byte[] streamToBytes(InputStream is)
		throws IOException
	{
		byte[] byData = new byte[1500];
		int ch = 0;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		while ((ch = is.read(byData))!= -1)
			bs.write(byData, 0, ch);
		return bs.toByteArray(); 
	}
	public static boolean getBoolean(String sValue, boolean bDefault)
	{
		// Only "true" or "false" in any letter case is accepted; null or any other text yields
		// bDefault.
		if (sValue != null)
		{
			if (sValue.equalsIgnoreCase("true"))
				return true;
			if (sValue.equalsIgnoreCase("false"))
				return false;	
		}
		return bDefault;
	}
	public static void printMemory(String sMessage)
	{
		System.out.println(sMessage + getMemory());
	}
	public static String getMemory(){
		Runtime r = Runtime.getRuntime();
		long lTotMem = r.totalMemory();
		long lMaxMem = r.maxMemory();
		long lFreeMem = r.freeMemory();
		// The percentage is free memory over the maximum heap, not over the current total, using
		// integer division, e.g. 50 MB free of a 200 MB maximum gives 25%.
		return "Total System Memory:" + lTotMem + "  MaxJVMMem:" + lMaxMem + " AvailableMem:"
			+ lFreeMem + " (" + ((100 * lFreeMem) / lMaxMem) + "%)";
	}
	public static void sleepFor(long l)
	{
		try
		{
			// Any exception from the sleep, including an interrupt, is ignored, so the call may
			// return before l milliseconds have passed.
			Thread.currentThread().sleep(l);
		}
		catch (Exception e)
		{
		}		
	}

	public static String byteArrayToHex(byte[] by)
	{
		StringBuffer sb = new StringBuffer();
		String sHex = null;
		// Each byte becomes exactly two lowercase hex digits, e.g. 10 gives "a" padded to "0a" and
		// -1 gives "ff", so the result is twice the array length.
		for (int i = 0; i < by.length; i++)
		{ 
			sHex = Integer.toHexString(byteToInt(by[i])); 
			while (sHex.length() < 2)
				sHex = "0" + sHex; 
			sb.append(sHex);
		}
		return sb.toString();
	}
	private static String toHex(byte by)
	{
		return Integer.toHexString(byteToInt(by));
	}
	private static int byteToInt(byte by)
	{
		// Maps a signed byte into 0..255, e.g. -1 becomes 255 and 127 stays 127.
		return (by < 0) ? (256 + by) : by;
	}
	private static byte intToByte(int i)
	{
		return (byte)((i <= 0x7F) ? i : i - 256);
	} 
	public static String preFixString(String sName, String sPad, int iLength)
	{
		if (sName.length() >= iLength)
			return sName;
		String sPrefix = "";
		// Adds sPad once per missing character, e.g. ("7", "0", 3) gives "007"; a multi-character
		// sPad makes the result longer than iLength.
		for (int cCount = iLength - sName.length(); cCount > 0; cCount--)
			sPrefix += sPad;
		return sPrefix + sName;
	}
	/**
	 * Returns the index of the first match, or -1 when the value is absent or the array is empty.
	 */
	public static int findIntInArray(int iFindValue, int[] sa)
	{
		for (int i = 0; i < sa.length; i++)
			if (iFindValue == sa[i])
				return i;
		return -1;
	}
	public static int findStringInArray(String s, String[] sa)
	{	
		// A null search string never matches, and null entries in sa are passed over because
		// equals(null) is false.
		if (s == null)
			return -1;
		for (int i = 0; i < sa.length; i++)
			if (s.equals(sa[i]))
				return i;
		return -1;
	}
	public static final String unescape(String s)
	{
		// Pairs of entity text and its replacement string; the table is rebuilt on every call,
		// including each recursive one.
		String[][] escape = new String[][]
		{ 
		    { "&lt;", "<" }, { "&gt;", ">" }, { "&amp;", "&" }, 
		    { "&quot;", "\"" }, { "&apos;", "'" }, { "&agrave;", "\ufffd" },
		    { "&Agrave;", "\ufffd" }, { "&acirc;", "\ufffd" }, { "&auml;", "\ufffd" },
		    { "&Auml;", "\ufffd" }, { "&Acirc;", "\ufffd" }, { "&aring;", "\ufffd" },
		    { "&Aring;", "\ufffd" }, { "&aelig;", "\ufffd" }, { "&AElig;", "\ufffd" },
		    { "&ccedil;", "\ufffd" }, { "&Ccedil;", "\ufffd" }, { "&eacute;", "\ufffd" },
		    { "&Eacute;", "\ufffd" }, { "&egrave;", "\ufffd" }, { "&Egrave;", "\ufffd" },
		    { "&ecirc;", "\ufffd" }, { "&Ecirc;", "\ufffd" }, { "&euml;", "\ufffd" },
		    { "&Euml;", "\ufffd" }, { "&iuml;", "\ufffd" }, { "&Iuml;", "\ufffd" },
		    { "&ocirc;", "\ufffd" }, { "&Ocirc;", "\ufffd" }, { "&ouml;", "\ufffd" },
		    { "&Ouml;", "\ufffd" }, { "&oslash;", "\ufffd" }, { "&Oslash;", "\ufffd" },
		    { "&szlig;", "\ufffd" }, { "&ugrave;", "\ufffd" }, { "&Ugrave;", "\ufffd" },
		    { "&ucirc;", "\ufffd" }, { "&Ucirc;", "\ufffd" }, { "&uuml;", "\ufffd" },
		    { "&Uuml;", "\ufffd" }, { "&nbsp;", " " }, { "&reg;", "\u00ae" },
		    { "&copy;", "\u00a9" }, { "&euro;", "\u20ac"}
		};
		// Only the first '&' and the first ';' after it are examined; if that span is not in the
		// table, the string is returned unchanged even when later entities exist. Example:
		// "a&lt;b&gt;" becomes "a<b&gt;" and then "a<b>".
		int i=s.indexOf("&");
		if(i>-1)
		{
		    int j=s.indexOf(";", i);
		    if(j>i)
		    {
		    	String temp=s.substring(i,j+1);
		        int k=0;
		        for(;k<escape.length && !escape[k][0].equals(temp);k++);
		        if(k<escape.length)
		        {
		        	s=s.substring(0,i)+escape[k][1]+s.substring(j+1);
		            return unescape(s);//recursive to overcome multiple escape entities in the same string.
		        }
		    }
		}
		return s;
	}

	/**
	 * Times one operation: call start() and then end(), which prints the elapsed milliseconds with
	 * sMessage and the memory figures; if end() runs without start(), nothing is printed.
	 */
	public static class Performance
	{
		private Date dStart;
		private Date dEnd;
		private String sMessage;
		public Performance(String sMessage)
		{
			this.sMessage = sMessage;
		}
		public void start()
		{
			dStart = new Date();
		}
		public void end()
		{
			dEnd = new Date();
			if (dStart == null)
				return;
			long lDiff = dEnd.getTime() - dStart.getTime();
			printMemory(sMessage + "(" + String.valueOf(lDiff) + "mills)");
		}
	}
}
