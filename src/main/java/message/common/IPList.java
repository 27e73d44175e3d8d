/*
 * Keeps a process-wide server IP list, a current IP and a local IP in static fields. init seeds
 * the list via setCurrentIP; setIPList trims and dedups a comma list and makes its first entry
 * current; getNextIP rotates round-robin through the list.
 */
package message.common;

import java.io.IOException;

public class IPList {

	static String sCurrentIP;
	static String sLocalIP;
	static StringSet ssIPList;

	static public void init(String sBootstrapIPList, String sIP) {
		setCurrentIP(sBootstrapIPList);
		sLocalIP = sIP;
		if (Util.isNull(sIP))
			sLocalIP = "127.0.0.1";
	}

	static public synchronized void setIPList(String sIPList)
			throws IOException {
		if (Util.isNull(sIPList))
			return;
		ssIPList = StringSet.fromDelimitedTrimUnique(sIPList, ",");
		System.out.println("Setting IP List: " + ssIPList.toDelimited(","));
		if (ssIPList.size() > 0)
			sCurrentIP = ssIPList.elementAt(0);
	}

	static public String getLocalIP() {
		return sLocalIP;
	}

	/**
	 * If a list exists and sIP differs from its first entry, sIP goes in front, and the dedup in
	 * setIPList drops its later copy: list a,b with sIP b becomes b,a.
	 */
	static public synchronized void setCurrentIP(String sIP) {
		String sIPList = getIPList();
		try {
			System.out.println("setCurrent:" + sIP);
			if (Util.isNull(sIPList) && Util.isNull(sIP)) {
				System.out.println("Server IP not available");
				return;
			} else if (Util.isNull(sIPList) && sIP != null) {
				sIPList = sIP;
			} else if (sIPList != null && sIP != null && ssIPList != null
					&& !ssIPList.elementAt(0).equals(sIP)) {
				sIPList = sIP + "," + sIPList;
			}
			setIPList(sIPList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static public synchronized String getCurrentIP() {
		return sCurrentIP;
	}

	static public synchronized int getIPCount() {
		if (ssIPList == null)
			return 0;
		else
			return ssIPList.size();
	}

	/**
	 * Moves one past the current IP and wraps. For a,b,c, a current of c gives a and an unlisted
	 * current gives a. A null current gives b, because index 0 is still advanced.
	 */
	static public synchronized String getNextIP() {
		if (ssIPList == null)
			return null;
		int iCurrentIndex = 0;
		if (sCurrentIP != null)
			iCurrentIndex = ssIPList.indexOf(sCurrentIP);
		if (iCurrentIndex == -1)
			iCurrentIndex = 0;
		else if (iCurrentIndex == ssIPList.size() - 1)
			iCurrentIndex = 0;
		else
			iCurrentIndex++;
		if (ssIPList.size() == 0)
			return null;
		sCurrentIP = ssIPList.elementAt(iCurrentIndex);
		return sCurrentIP;
	}

	static public String getIPList() {
		if (ssIPList == null)
			return "";
		return ssIPList.toDelimited(",");
	}
}
