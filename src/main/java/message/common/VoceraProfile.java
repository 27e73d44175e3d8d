/*
 * Holds the current user's profile in a process-wide singleton and derives request data from it.
 * init() must run before getInstance(), which otherwise returns null, and init also discards any
 * earlier profile. Each accessor that touches the profile reads or writes vp.p, the static
 * instance's field, so every instance sees one shared profile. When no profile is set, user and
 * site queries return empty strings or null, authentication is treated as required, and
 * getAuthenticationInfo returns an empty string.
 */
package message.common;

import java.security.MessageDigest;

public class VoceraProfile
{
	public static VoceraProfile vp;
	private UserProfile p;
	private static final String atUserID = "userid";
	private static final String atSite = "site"; 

	public static VoceraProfile getInstance()
	{
		return vp;
	}

	public synchronized static void init()
	{
		vp = new VoceraProfile();
		vp.clearProfile();
	}
	private void clearProfile()
	{
		vp.p = null;
	}
	public void setProfile(String sUserName, String sLogin, String sPassword, String sFullName, String sSite, String sSiteName, boolean bAuthRequired)
	{
		UserProfile p = new UserProfile(sUserName, sLogin, sPassword, sFullName, sSite, sSiteName, bAuthRequired);
		setProfile(p);
	}
	public synchronized void setProfile(UserProfile p)
	{
		vp.p = p;
	}
	public synchronized UserProfile getProfile()
	{
		return vp.p;
	}
	public synchronized boolean isEmptyProfile()
	{
		return (vp.p == null);
	}
	public String getSiteId()
	{
		return isEmptyProfile() ? "" : getProfile().getSite();
	}
	public String getSiteName()
	{
		return isEmptyProfile() ? "" : getProfile().getSiteName();
	}
	/**
	 * Without a profile, authentication is reported as required.
	 */
	public boolean isAuthRequired()
	{
		UserProfile p = getProfile();
		if (p != null)
			return p.isAuthRequired();
		return true;
	}
	public CodeElement getUserIdElement()
	{
		if (isEmptyProfile())
			return null;
		return new CodeElement(atUserID, getProfile().getUserName());
	}

	public CodeElement getSiteElement()
	{
		if (isEmptyProfile())
			return null;
		return new CodeElement(atSite, getProfile().getSite());
	}
	/**
	 * Returns getName() of the element built by getUserIdElement, or an empty string when no
	 * profile is set.
	 */
	public synchronized String getUserID()
	{
		CodeElement ceUser = getUserIdElement();
		if (ceUser != null)
			return ceUser.getName();
		return "";
	}
	/**
	 * Concatenates nonce, timestamp, form action, user name and password in that order, hashes the
	 * UTF-8 bytes with SHA-1, and returns the 20-byte digest as 40 hex characters; any exception
	 * yields an empty string.
	 */
	public synchronized String getAuthenticationInfo(String sFormAction, String sNonce, String sTimestamp)
	{
		if (isEmptyProfile())
			return "";
		UserProfile p = getProfile();
		String sHashStr = sNonce + sTimestamp + sFormAction + p.sUserName + p.sPassword;
		try
		{
			MessageDigest md = MessageDigest.getInstance("sha-1");
			byte[] byHashData = sHashStr.getBytes("utf-8");
			md.update(byHashData, 0, byHashData.length);
			byte[] byDigestValue = new byte[20];
			md.digest(byDigestValue, 0, 20);
			return Util.byteArrayToHex(byDigestValue);			
		}
		catch (Exception e)
		{
		}		
		return "";
	}
	/**
	 * A non-static inner class, so each instance belongs to a VoceraProfile; its package-visible
	 * fields let getAuthenticationInfo read the password, which has no getter.
	 */
	class UserProfile
	{
		String sUserName;
		String sLogin;
		String sPassword;
		String sFullName;
		String sSite;
		String sSiteName;
		boolean bAuthRequired;
		public UserProfile(String sUserName, String sLogin, String sPassword, String sFullName, String sSite, String sSiteName, boolean bAuthRequired)
		{
			this.sUserName = sUserName;
			this.sLogin = sLogin;
			this.sPassword = sPassword;
			this.sFullName = sFullName;
			this.sSite = sSite;
			this.sSiteName = sSiteName;
			this.bAuthRequired = bAuthRequired;
		}
		public String getUserName()
		{
			return sUserName;
		}
		public String getLogin()
		{
			return sLogin;
		}
		public String getFullName()
		{
			return sFullName;
		}
		public String getSite()
		{
			return sSite;
		}
		public String getSiteName()
		{
			return sSiteName;
		}
		public boolean isAuthRequired()
		{
			return bAuthRequired;
		}
	}
}
