/*
 * Stand-in for the messaging server's console API (package server), which the project lacks.
 * Every ConsoleStream of the process talks to one in-memory server, loaded from the data file
 * that the system property console.data names (default stubs/console-data.properties): the
 * phones it knows with the user logged in on each, the users, and the stored messages.
 * phoneLogin and phoneLogout play the phone's side.
 */
package server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import message.common.StringSet;
import message.common.Util;

public class ConsoleStream
{
	public interface Listener
	{
		void handleServerStateChange(int iState);
	}

	public static abstract class MessageListener
	{
		public abstract void notifyIncomingTextMessage(int iListener, String sUserName, TextMessage m);
		public abstract void notifyLogin(int iListener, String sUserName, boolean bLogin);
		public abstract void notifyDeleteTextMessage(int iListener, String sUserName, int iSeqNo);
		public abstract void notifyChangeTextMessageStatus(int iListener, String sUserName, int iSeqNo, int iStatus);
	}

	public static abstract class IPListener
	{
		public abstract void notifyConnectedAndLoggedIn(int iListener, String sIPaddr, String sUserName);
		public abstract void notifyConnectedAndLoggedOut(int iListener, String sIPAddr, String sUserName);
	}

	static final int stDisconnected = 0;
	static final int stSession = 1;
	static final int stLoggedIn = 2;

	private static final byte byDelivered = 1;
	private static final byte byRead = 2;
	private static final byte byArchived = 3;

	private static final Object lock = new Object();
	/** ip -> user logged in on that phone, "" for nobody */
	private static Map<String, String> mPhones;
	/** user -> that user's undeleted messages; its keys are the known users */
	private static Map<String, List<TextMessage>> mMessages;
	private static Map<Integer, StringSet> mResponses;
	private static int iLastSeqNo;
	private static int iLastHandle;
	/** handle -> IP registration, and handle -> message listener registration */
	private static Map<Integer, Registration> mIPRegistrations = new LinkedHashMap<Integer, Registration>();
	private static Map<Integer, Registration> mMessageRegistrations = new LinkedHashMap<Integer, Registration>();

	private final Listener l;
	private IPListener ipl;
	private MessageListener ml;
	private int iState = stDisconnected;

	public ConsoleStream(String sServerIP, Listener l)
	{
		this.l = l;
	}

	/**
	 * (Re)loads the data file: the server restarts with its stored messages, and every
	 * registration is dropped.
	 */
	public static void reload() throws IOException
	{
		Properties p = new Properties();
		InputStream in = new FileInputStream(System.getProperty("console.data", "stubs/console-data.properties"));
		try {
			p.load(in);
		} finally {
			in.close();
		}
		synchronized (lock) {
			mPhones = new LinkedHashMap<String, String>();
			mMessages = new LinkedHashMap<String, List<TextMessage>>();
			mResponses = new LinkedHashMap<Integer, StringSet>();
			mIPRegistrations.clear();
			mMessageRegistrations.clear();
			iLastSeqNo = 0;
			for (String sKey : p.stringPropertyNames())
				if (sKey.startsWith("phone."))
					mPhones.put(sKey.substring("phone.".length()), p.getProperty(sKey));
			StringSet ssUsers = StringSet.fromDelimitedTrim(p.getProperty("users", ""), ",");
			for (int i = 0; i < ssUsers.size(); i++)
				mMessages.put(ssUsers.elementAt(i), new ArrayList<TextMessage>());
			for (int i = 1; p.getProperty("message." + i) != null; i++) {
				// recipient|sFrom|sFromUserName|subject|text|choices
				StringSet ss = StringSet.fromDelimitedMulti(p.getProperty("message." + i), "|");
				TextMessage tm = store(ss.elementAt(0), ss.elementAt(1), ss.elementAt(2), ss.elementAt(3), ss.elementAt(4));
				mResponses.put(tm.iSeqNo, StringSet.fromDelimitedTrim(ss.elementAt(5), ","));
			}
		}
	}

	/** The phone's side: sUser logs in on the phone at sIP. */
	public static boolean phoneLogin(String sIP, String sUser)
	{
		synchronized (lock) {
			if (!mPhones.containsKey(sIP) || !mMessages.containsKey(sUser))
				return false;
			mPhones.put(sIP, sUser);
			notifyLogin(sIP, sUser, true);
			return true;
		}
	}

	/** The phone's side: whoever is logged in on the phone at sIP logs out. */
	public static boolean phoneLogout(String sIP)
	{
		synchronized (lock) {
			String sUser = mPhones.get(sIP);
			if (Util.isNull(sUser))
				return false;
			mPhones.put(sIP, "");
			notifyLogin(sIP, sUser, false);
			return true;
		}
	}

	private static void notifyLogin(String sIP, String sUser, boolean bLogin)
	{
		for (Map.Entry<Integer, Registration> e : registrationsOf(mIPRegistrations, sIP))
			e.getValue().cs.ml.notifyLogin(e.getKey(), sUser, bLogin);
	}

	public boolean startSession(ErrorInfo ei)
	{
		synchronized (lock) {
			if (mPhones == null) {
				try {
					reload();
				} catch (IOException e) {
					return error(ei, "Cannot read the server's data: " + e.getMessage());
				}
			}
			setState(stSession);
			return true;
		}
	}

	public boolean loginAdmin(String sUser, String sPassword, ErrorInfo ei)
	{
		synchronized (lock) {
			if (iState == stDisconnected)
				return error(ei, "No session started");
			setState(stLoggedIn);
			return true;
		}
	}

	public void disconnect()
	{
		synchronized (lock) {
			dropRegistrations(mIPRegistrations);
			dropRegistrations(mMessageRegistrations);
			setState(stDisconnected);
		}
	}

	public int getServerState()
	{
		return iState;
	}

	public void setListener(IPListener ipl)
	{
		this.ipl = ipl;
	}

	public void setMessageListener(MessageListener ml)
	{
		this.ml = ml;
	}

	public int registerIPListener(String sIP, ErrorInfo ei)
	{
		synchronized (lock) {
			if (!loggedIn(ei))
				return -1;
			String sUser = mPhones.get(sIP);
			if (sUser == null) {
				error(ei, "Unknown device: " + sIP);
				return -1;
			}
			int iHandle = ++iLastHandle;
			mIPRegistrations.put(iHandle, new Registration(this, sIP));
			if (sUser.equals(""))
				ipl.notifyConnectedAndLoggedOut(iHandle, sIP, sUser);
			else
				ipl.notifyConnectedAndLoggedIn(iHandle, sIP, sUser);
			return iHandle;
		}
	}

	public boolean unregisterIPListener(int iHandle, String sIP, ErrorInfo ei)
	{
		return unregister(mIPRegistrations, iHandle, sIP, ei);
	}

	public int registerMessageListener(String sUser, ErrorInfo ei)
	{
		synchronized (lock) {
			if (!loggedIn(ei) || !knownUser(sUser, ei))
				return -1;
			int iHandle = ++iLastHandle;
			mMessageRegistrations.put(iHandle, new Registration(this, sUser));
			return iHandle;
		}
	}

	public boolean unregisterMessageListener(int iHandle, String sUser, ErrorInfo ei)
	{
		return unregister(mMessageRegistrations, iHandle, sUser, ei);
	}

	public boolean sendTextMessage(String sFrom, StringSet ssRecipients, String sHeader, String sText, boolean bUrgent, ErrorInfo ei)
	{
		synchronized (lock) {
			if (!loggedIn(ei))
				return false;
			if (Util.isNull(sFrom))
				return error(ei, "No sender");
			boolean bResult = true;
			for (int i = 0; i < ssRecipients.size(); i++) {
				String sTo = ssRecipients.elementAt(i);
				if (!knownUser(sTo, ei)) {
					bResult = false;
					continue;
				}
				TextMessage tm = store(sTo, sFrom, sFrom, sHeader, sText);
				for (Map.Entry<Integer, Registration> e : registrationsOf(mMessageRegistrations, sTo))
					e.getValue().cs.ml.notifyIncomingTextMessage(e.getKey(), sTo, tm.copy());
			}
			return bResult;
		}
	}

	/** The user's stored messages, null on an error. */
	public TextMessageSet getTextMessages(String sUser, ErrorInfo ei)
	{
		synchronized (lock) {
			if (!loggedIn(ei) || !knownUser(sUser, ei))
				return null;
			TextMessageSet tms = new TextMessageSet();
			for (TextMessage tm : mMessages.get(sUser))
				tms.add(tm.copy());
			return tms;
		}
	}

	public boolean readTextMessage(String sUser, int iSeqNo, ErrorInfo ei)
	{
		return changeStatus(sUser, iSeqNo, byRead, ei);
	}

	public boolean deliverTextMessage(String sUser, int iSeqNo, ErrorInfo ei)
	{
		return changeStatus(sUser, iSeqNo, byDelivered, ei);
	}

	public boolean archiveTextMessage(String sUser, int iSeqNo, ErrorInfo ei)
	{
		return changeStatus(sUser, iSeqNo, byArchived, ei);
	}

	/** An unarchived message is back to Read. */
	public boolean unarchiveTextMessage(String sUser, int iSeqNo, ErrorInfo ei)
	{
		return changeStatus(sUser, iSeqNo, byRead, ei);
	}

	public boolean deleteTextMessage(String sUser, int iSeqNo, ErrorInfo ei)
	{
		synchronized (lock) {
			TextMessage tm = findMessage(sUser, iSeqNo, ei);
			if (tm == null)
				return false;
			mMessages.get(sUser).remove(tm);
			for (Map.Entry<Integer, Registration> e : registrationsOf(mMessageRegistrations, sUser))
				e.getValue().cs.ml.notifyDeleteTextMessage(e.getKey(), sUser, iSeqNo);
			return true;
		}
	}

	/** The message's response choices, an empty set when it has none, null on an error. */
	public StringSet getTextMessageResponses(String sUser, int iSeqNo, ErrorInfo ei)
	{
		synchronized (lock) {
			if (findMessage(sUser, iSeqNo, ei) == null)
				return null;
			if (!mResponses.containsKey(iSeqNo))
				return new StringSet();
			return mResponses.get(iSeqNo).copy();
		}
	}

	public boolean sendTextMessageResponse(String sUser, int iSeqNo, String sResponse, ErrorInfo ei)
	{
		synchronized (lock) {
			if (findMessage(sUser, iSeqNo, ei) == null)
				return false;
			StringSet ss = mResponses.get(iSeqNo);
			return (ss != null && ss.contains(sResponse)) || error(ei, "Not a response of message " + iSeqNo + ": " + sResponse);
		}
	}

	private boolean changeStatus(String sUser, int iSeqNo, byte byStatus, ErrorInfo ei)
	{
		synchronized (lock) {
			TextMessage tm = findMessage(sUser, iSeqNo, ei);
			if (tm == null)
				return false;
			tm.byStatus = byStatus;
			for (Map.Entry<Integer, Registration> e : registrationsOf(mMessageRegistrations, sUser))
				e.getValue().cs.ml.notifyChangeTextMessageStatus(e.getKey(), sUser, iSeqNo, byStatus);
			return true;
		}
	}

	private static TextMessage store(String sTo, String sFrom, String sFromUserName, String sHeader, String sText)
	{
		TextMessage tm = new TextMessage();
		tm.iSeqNo = ++iLastSeqNo;
		tm.sFrom = sFrom;
		tm.sFromUserName = sFromUserName;
		tm.sHeader = sHeader;
		tm.sText = sText;
		mMessages.get(sTo).add(tm);
		return tm;
	}

	private TextMessage findMessage(String sUser, int iSeqNo, ErrorInfo ei)
	{
		if (!loggedIn(ei) || !knownUser(sUser, ei))
			return null;
		for (TextMessage tm : mMessages.get(sUser))
			if (tm.iSeqNo == iSeqNo)
				return tm;
		error(ei, "No message with SeqNo " + iSeqNo + " for " + sUser);
		return null;
	}

	/** The registrations of m for the phone or user sKey. */
	private static List<Map.Entry<Integer, Registration>> registrationsOf(Map<Integer, Registration> m, String sKey)
	{
		List<Map.Entry<Integer, Registration>> l = new ArrayList<Map.Entry<Integer, Registration>>();
		for (Map.Entry<Integer, Registration> e : m.entrySet())
			if (e.getValue().sKey.equals(sKey))
				l.add(e);
		return l;
	}

	private boolean unregister(Map<Integer, Registration> m, int iHandle, String sKey, ErrorInfo ei)
	{
		synchronized (lock) {
			Registration r = m.get(iHandle);
			if (r == null || r.cs != this || !r.sKey.equals(sKey))
				return error(ei, "No listener " + iHandle + " registered for " + sKey);
			m.remove(iHandle);
			return true;
		}
	}

	private void dropRegistrations(Map<Integer, Registration> m)
	{
		for (Iterator<Registration> it = m.values().iterator(); it.hasNext();)
			if (it.next().cs == this)
				it.remove();
	}

	private boolean loggedIn(ErrorInfo ei)
	{
		return iState == stLoggedIn || error(ei, "Not logged in to the server");
	}

	private static boolean knownUser(String sUser, ErrorInfo ei)
	{
		return (sUser != null && mMessages.containsKey(sUser)) || error(ei, "Unknown user: " + sUser);
	}

	private void setState(int iState)
	{
		this.iState = iState;
		l.handleServerStateChange(iState);
	}

	private static boolean error(ErrorInfo ei, String sMessage)
	{
		ei.setError(1, sMessage);
		return false;
	}

	private static class Registration
	{
		final ConsoleStream cs;
		/** the phone's IP, or the user whose messages are listened to */
		final String sKey;

		Registration(ConsoleStream cs, String sKey)
		{
			this.cs = cs;
			this.sKey = sKey;
		}
	}
}
