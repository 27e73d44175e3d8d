/*
 * Stand-in for the messaging server's console API (package server), which the project lacks:
 * a stored text message as the console hands it out.
 */
package server;

public class TextMessage
{
	private static final String[] saStatus = {"New", "Delivered", "Read", "Archived"};

	public int iSeqNo;
	public byte byStatus;
	public String sFrom;
	public String sFromUserName;
	public String sHeader;
	public String sText;

	public static String getStatusString(byte byStatus)
	{
		return saStatus[byStatus];
	}

	TextMessage copy()
	{
		TextMessage tm = new TextMessage();
		tm.iSeqNo = iSeqNo;
		tm.byStatus = byStatus;
		tm.sFrom = sFrom;
		tm.sFromUserName = sFromUserName;
		tm.sHeader = sHeader;
		tm.sText = sText;
		return tm;
	}
}
