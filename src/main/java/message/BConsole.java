/*
 * Wraps one ConsoleStream session for the interactive message tester: createConsole opens and logs
 * in the session and attaches the two inner listeners, register binds a device IP, and the message
 * methods forward to the stream under the user name sName. createConsole must run before any other
 * method, because cs stays null until then. sName is filled in only by the login callbacks, so the
 * message calls act for whichever user the server last reported. Each inner listener callback
 * prints a line and then hands the event to MessageTest on a fresh thread.
 */
package message;

import server.ConsoleStream;
import server.ErrorInfo;
import message.common.StringSet;
import server.TextMessage;
import server.TextMessageSet;

public class BConsole implements ConsoleStream.Listener
{
	/**
	 * Set by register and reused by close to unregister the same address.
	 */
	String sDeviceIP;
	/**
	 * User name used as sender and owner in every stream call; null until notifyLogin or
	 * notifyConnectedAndLoggedIn assigns it.
	 */
	String sName;
    //-----------------------------------------
    // Following are handles to registered listeners
    //-----------------------------------------
	int iRegistrationListenerId;
	/**
	 * Both handles use -1 for none; isRegistered tests the registration handle and
	 * unregisterMessageListener tests the message handle.
	 */
	int iMessageListenerId;
	
	/**
	 * Created by createConsole and null before it runs.
	 */
	ConsoleStream cs ;
	ConsoleMessageListener ml = new ConsoleMessageListener();
    ConsoleIPListener ipl = new ConsoleIPListener();
	MessageTest mt;

	/**
	 * Starts with both handles at -1, so the object reports itself unregistered until register
	 * returns a real handle.
	 */
	public BConsole(MessageTest mt)
    {
    	iRegistrationListenerId = -1;
    	iMessageListenerId = -1;
    	this.mt = mt;
	}

    /**
     * Returns the stream's listener handle and keeps it, so isRegistered and close can use it; the
     * tester reads -1 as a device the server does not know.
     */
    public int register(String sIP)
    {
    	sDeviceIP = sIP;
    	ErrorInfo ei = new ErrorInfo();
    	iRegistrationListenerId = cs.registerIPListener(sIP, ei);
    	return iRegistrationListenerId;
    }
    
	/**
	 * Sends to a single recipient wrapped in a one-element StringSet, with sName as sender and an
	 * empty header, and returns the stream's result.
	 */
	public boolean sendMessage(
			String sRecipient,
			String sMessage,
			boolean bUrgent)
	{
		ErrorInfo ei = new ErrorInfo();
		StringSet ssRecipient = new StringSet();
		ssRecipient.add(sRecipient);
		return cs.sendTextMessage(sName, ssRecipient, "", sMessage, bUrgent, ei);
	}

	public boolean sendMessageResponse(int iSeqNo, String sResponse)
	{
		ErrorInfo ei = new ErrorInfo();
		boolean bResult = cs.sendTextMessageResponse(sName, iSeqNo, sResponse, ei);
		checkError(ei);
		return bResult;
	}

	public StringSet getMessageResponses(int iSeqNo)
	{
		ErrorInfo ei = new ErrorInfo();
		StringSet ssResponses = cs.getTextMessageResponses(sName, iSeqNo, ei);
		checkError(ei);
		return ssResponses;
	}

	public TextMessageSet getMessages()
	{
		ErrorInfo ei = new ErrorInfo();
		TextMessageSet tms = cs.getTextMessages(sName, ei);
		checkError(ei);
		return tms;
	}

	public boolean readMessage(int iSeqNo)
	{
		ErrorInfo ei = new ErrorInfo();
		boolean bResult =  cs.readTextMessage(sName, iSeqNo, ei);
		checkError(ei);
		return bResult;
	}

	/**
	 * A nonzero result code is treated as an error and only printed; callers still return the
	 * result of the server call.
	 */
	private void checkError(ErrorInfo ei)
	{
		if(ei.getResultCode()!=0)
			System.out.println("Error: " + ei.getErrorMessage());
	}

	public boolean deliverMessage(int iSeqNo)
	{
		ErrorInfo ei = new ErrorInfo();
		boolean bResult =  cs.deliverTextMessage(sName, iSeqNo, ei);
		checkError(ei);
		return bResult;
	}

	public boolean deleteMessage(int iSeqNo)
	{
		ErrorInfo ei = new ErrorInfo();
		boolean bResult =  cs.deleteTextMessage(sName, iSeqNo, ei);
		checkError(ei);
		return bResult;
	}

	public boolean archiveMessage(int iSeqNo)
	{
		ErrorInfo ei = new ErrorInfo();
		boolean bResult =  cs.archiveTextMessage(sName, iSeqNo, ei);
		checkError(ei);
		return bResult;
	}

	public boolean unarchiveMessage(int iSeqNo)
	{
		ErrorInfo ei = new ErrorInfo();
		boolean bResult =  cs.unarchiveTextMessage(sName, iSeqNo, ei);
		checkError(ei);
		return bResult;
	}

	/**
	 * Opens a session to the server at sIP and logs in as admin with empty credentials; the
	 * listeners are attached only after login succeeds, and a failed login disconnects before
	 * returning false.
	 */
	public boolean createConsole(String sIP)
    {
    	cs = new ConsoleStream(sIP, this);
        ErrorInfo ei = new ErrorInfo();
    	if (cs.startSession(ei)) {
    		if (!cs.loginAdmin("", "", ei))
            {
				System.out.println("createConsole(): Could not login to server -" + ei.getErrorMessage());    		       
               	cs.disconnect();
               	return false;
            }
               
             cs.setListener(ipl);
             cs.setMessageListener(ml);
             return true;
        }
        return false;
	}

	public boolean isConnected()
    {
		// Server state 0 counts as disconnected and every other state as connected.
		if (cs.getServerState() == 0) 
			return false;
        return true;
	}
	
	public boolean isRegistered()
{
        if (iRegistrationListenerId == -1) 
        	return false;
        return true;

}
	/**
	 * Unregisters the IP listener when a handle is held, then the message listener, then
	 * disconnects; the handles keep their values afterwards.
	 */
	public void close()
	{
		ErrorInfo ei = new ErrorInfo();
		if(iRegistrationListenerId!= -1)
			cs.unregisterIPListener(iRegistrationListenerId, sDeviceIP, ei);
		unregisterMessageListener();
		cs.disconnect();
	}
    
    /**
     * Does nothing while the message listener handle is -1.
     */
    public void unregisterMessageListener()
    {
        ErrorInfo ei = new ErrorInfo();
        if (iMessageListenerId != -1) 
        {
           System.out.println(">> Unregistering MessageListener : [Listener:" + iMessageListenerId + "] [User:" + sName + "]");
           if (!cs.unregisterMessageListener(iMessageListenerId, sName, ei))
               System.out.println(ei.getErrorMessage());
        }
    }
     
    public void registerMessageListener()
    {
        ErrorInfo ei = new ErrorInfo();
        // The returned handle is stored even when the result code reports an error.
        iMessageListenerId = cs.registerMessageListener(sName, ei);
        if (ei.getResultCode() != 0) 
            System.out.println(ei.getErrorMessage());
        else
            System.out.println(">> Registered MessageListener : [Listener:" + iMessageListenerId + "] [User:" + sName + "]");
	 }

	
	//--------------------------------------------
	// Class ConsoleMessageListener
	//--------------------------------------------

    public class ConsoleMessageListener extends ConsoleStream.MessageListener {
        /**
         * The hand-off to MessageTest runs on a new thread, so this callback returns without
         * waiting on MessageTest's synchronized methods.
         */
        public void notifyIncomingTextMessage(int iListener, String sUserName, final TextMessage m)
        {
            System.out.println("Incoming message for " + sUserName + " iSeqNo: " + m.iSeqNo+" Status: "+TextMessage.getStatusString(m.byStatus));
            new Thread(new Runnable() {
                public void run() {
                    mt.notifyIncomingMessage(m);
                }
            }).start();
        }

        public void notifyLogin(int iListener, String sUserName, final boolean bLogin) 
        {
        	// sName is set before the thread starts, so the register or unregister call it makes
        	// uses the user just reported.
        	BConsole.this.sName = sUserName;
			System.out.println("In notifyLoginUser: " + BConsole.this.sName + (bLogin?" Loggedin":" Loggedout"));
				
			new Thread(new Runnable() {
							public void run()
							{
								if(bLogin)
					           	registerMessageListener();	
								else
									unregisterMessageListener();
							}
					   }).start();
		}


        public void notifyDeleteTextMessage(int iListener, String sUserName, final int iSeqNo)
        {
        	System.out.println("notifyDeleteTextMessage " + sUserName + " SeqNo: " + iSeqNo);
			new Thread(new Runnable() {
							public void run()
							{
								mt.notifyDeleteMessage(iSeqNo);
							}
						}).start();
        }

        public void notifyChangeTextMessageStatus(int iListener, String sUserName, final int iSeqNo, final int iStatus) 
        {
        	System.out.println("notifyChangeTextMessageStatus " + sUserName + " SeqNo: " + iSeqNo + " Status:" + iStatus);
			new Thread(new Runnable() {
							public void run()
							{
						mt.notifyChangeStatus(iSeqNo, iStatus);
							}
					   }).start();
        }
    }

    //--------------------------------------------
    // Class ConsoleIPListener 
    //--------------------------------------------
    public class ConsoleIPListener extends ConsoleStream.IPListener 
    {
        /**
         * Called when the registered device's user is already logged in; it records that user and
         * registers the message listener, as notifyLogin does on a login.
         */
        public void notifyConnectedAndLoggedIn (int iListener, String sIPaddr, final String sUserName)
        {
			System.out.println("-> User is logged-in when connection attempt was made: " + sIPaddr + " " + sUserName);
			BConsole.this.sName = sUserName;
			new Thread(new Runnable() {
							public void run() {
								registerMessageListener();
								}
						}).start();
        }

        public void notifyConnectedAndLoggedOut(int iListener, String sIPAddr, String sUserName)
        {
			System.out.println("->User Connected and logged-out: " + sIPAddr + " " + sUserName);
        }

        public void notifyDisconnected(int iListener, String sIPAddr)
        {
			System.out.println("->IP address is not registered/disconnected: " + sIPAddr);
        }
    }

	/**
	 * Part of ConsoleStream.Listener; server state changes are only logged, and handleReportStatus
	 * below ignores its report.
	 */
	public void handleServerStateChange(int iState)
	{
		System.out.println("In HandleServerStateChange");
	}

    public void handleReportStatus(String sTitle, int iStatus, String sStatus, int iPercentDone, String sError) 
    {
    }

}
