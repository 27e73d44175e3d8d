/*
 * Runs an interactive console that tests text messaging against a server through BConsole. start
 * connects, then commandLoop reads one-letter commands from standard input and dispatches each to
 * a handler that prompts for values, calls BConsole and prints OK or Failed. Downloaded messages
 * live in the array tma, which the m command replaces and which the notify methods, called by
 * BConsole on separate threads, update; those notify methods, listMessages and getMessages are
 * synchronized on this object. Prompts offer the last value entered as the default, so a repeated
 * command needs only Enter.
 */
package message;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;

import message.common.StringSet;
import server.TextMessage;
import server.TextMessageSet;

public class MessageTest
{
    private DataInputStream dis;
    private BufferedReader br;
    private BConsole bc;  
    /**
     * Local copy of the messages; each add or remove builds a new array instead of changing the
     * old one in place.
     */
    private TextMessage[] tma;

	private String sPhoneIPAddr;
    /**
     * Last SeqNo accepted, offered as the default at the next SeqNo prompt.
     */
    private int iSeqNo;
    private String sResponse;
    private String sTo;
    private String sText;
    private boolean bUrgent;
	private String sUserName;
	private String sServerIPAddr;

	private TestListener tl;

	/**
	 * Each constant equals the index of its letter in saCommands, which is how the index from
	 * getChoice selects a case in commandLoop.
	 */
	private static final int coConnect = 0;
    private static final int coMessages = 1;
    private static final int coArchive = 2;
    private static final int coUnarchive = 3;
    private static final int coRead = 4;
    private static final int coDelete = 5;
    private static final int coNew = 6;
    private static final int coGetResponses = 7;
	private static final int coSendResponse = 8;
    private static final int coQuit = 9;
	private static final int coList = 10;
	private static final int coHelp = 11;
	private static final int coClose = 12;
    private static final int coReply = 13;
    
	/**
	 * Order must match the co constants above; for example "b" sits at index 13, which is coReply.
	 */
	private static final String[] saCommands = {
					  "c"/*connect*/, 
                      "m" /*messages*/, 
                      "a" /*archive*/, 
                      "u" /*unarchived*/, 
                      "r" /*read*/, 
                      "d" /*delete*/, 
                      "n" /*new*/, 
                      "g" /*get response*/, 
                      "s" /*send response*/,
					  "q" /*quit*/, 
					  "l" /*list*/,
					  "?" /*help*/, 
					  "k" /*close*/,
                      "b"}; /*reply*/

	public static void main(String sArg[])
	{
		MessageTest mt = new MessageTest(sArg);
        mt.start();
	}

	/**
	 * The second argument, not the first, sets the phone IP; with fewer than two arguments a fixed
	 * default is used.
	 */
	private MessageTest(String[] saArgs)
	{
		if (saArgs.length > 1)
			sPhoneIPAddr = saArgs[1];
		else
			sPhoneIPAddr = "192.168.0.155";
	}
 
    public void start()
    {
		// System.in is replaced by this wrapper, and all reading goes through br.
		dis = new DataInputStream(System.in);
		System.setIn(dis);
		br = new BufferedReader(new InputStreamReader(dis));
		
		bc = new BConsole(this);
		tma = new TextMessage[0];

		tl = new TestListener();

	
		iSeqNo = 0;
		sResponse = "";
		sTo = "";
		sText = "";
		bUrgent = false;
		
		connect();
		commandLoop();		

	 }

	/**
	 * Loops until q exits the process or an exception ends it; at end of input br.readLine returns
	 * null, sLine.toLowerCase in getChoice then throws, and the catch below prints the exit
	 * message.
	 */
	private void commandLoop() 
	{
		try {
			print("Message Test.  Enter ? for command list");

			prompt();
			do {
				// A line matching no command gives -1, which falls to the default case and prints
				// the usage.
				int iCommand = getChoice("", saCommands, -1);

				switch (iCommand) 
				{
					case coQuit:
						System.exit(0);
						break;
					case coConnect:
						register();
						break;
					case coGetResponses:
                               getResponses();
						break;

					case coArchive:
						archiveMessage();
						break;
					case coUnarchive:
						unarchiveMessage();
						break;
					case coDelete:
						deleteMessage();
						break;
					case coMessages:
						getMessages();
						break;

					case coList:
						listMessages();
						break;
					case coNew:
						sendMessage();
						break;
                    case coReply:
                        replyMessage();
                        break;
					case coRead:
						readMessage();
						break;
					case coSendResponse:
						sendResponse();
						break;
					case coClose:
						close();
						break;
					case coHelp:
					default:
						printUsage();
						break;
				}
			} while (true);
		} catch (Exception e) {
			println("Input error! Exiting");
		}
	}

	/**
	 * The server is taken to be on this machine, at its IPv4 host address; if that lookup fails,
	 * no console is created and Failed is printed.
	 */
	private void connect()
    {
        bc=new BConsole(this);
        String sIP = null;
        try{
        	sIP = Inet4Address.getLocalHost().getHostAddress();
        	println("Connecting to Server at "+sIP);
        }catch(Exception e){}
        printResponse(sIP==null?false:bc.createConsole(sIP));
	}

    /**
     * Prompts for the phone IP first, defaulting to the last one, then checks the connection; a -1
     * handle from BConsole means the server does not know the device.
     */
    private void register() 
    {
        sPhoneIPAddr = promptForString("Phone IP address", sPhoneIPAddr);
    	if(!checkConnected())
    		return;
           
        int iRegistrationHandle = bc.register(sPhoneIPAddr);
        if(iRegistrationHandle == -1)
        	printResponse("Device with this IP is not known to the server");
        else
        	printResponse("Registered successfully");
    }

	private void printUsage()
	{
		println("c                  Register phone for Login callbacks");
		println("m                  Downloads messages from server");
		println("l                  Lists downloaded messages and other info");
		println("a                  Marks message as archived");
		println("u                  Marks message as unarchived");
		println("r                  Marks message as read");
		println("d                  Deletes message");
        println("b                  Reply to Text message");
		println("n                  Sends a new message");
		println("g                  Gets responses for a message");
		println("s                  Send response for a message");
		
		println("k                  Closes connection to phone");
		println("?                  Prints this list of commands");
		println("q                  Quit");
	}

	/**
	 * A message counts as unread unless isReadMessage finds the read-status text in its status
	 * string.
	 */
	private synchronized void listMessages()
    {
    	int iUnread = 0;
		if (tma.length == 0) 
			println("No messages are currently stored"); 
		else {
			for (int i = 0; i < tma.length; i++) {
                if(isUnreadMessage(TextMessage.getStatusString(tma[i].byStatus)))
                	iUnread++;
                printMessage(tma[i]);
            }
		}
		println(" Total Messages: " + tma.length + "  Unread Messages: " + iUnread);
		println(" Logged in user: " + bc.sName);
		prompt();
	}
	
    public static boolean isUnreadMessage(String sType) 
    {
        return !isReadMessage(sType);
    }

    /**
     * Matches by indexOf, so a status string that merely contains the text for code 2 also counts.
     */
    public static boolean isReadMessage(String sType) 
    {
        String sStatus = TextMessage.getStatusString((byte) 2);
        return sType.indexOf(sStatus) >= 0;
    }

    private void printMessage(TextMessage tm)
    {
    	println("-------------------------------------------------------");
    	println("SeqNo:   "+tm.iSeqNo+"  Status: "+TextMessage.getStatusString(tm.byStatus)+"  From: "+tm.sFrom 
                  +" FromUserName: "+tm.sFromUserName);
    	println("Subject: "+tm.sHeader);
    	println("Text:    "+tm.sText);
    	println("");
    }

    /**
     * Fetches the undeleted messages that are in store and puts them into 
      * tma
     */
    private synchronized void getMessages()
    {  
        if (checkRegistered()) 
        {
        	TextMessageSet tms=bc.getMessages();
        	
        	// A null set, the server's failure, keeps the stored messages.
        	if (tms != null) {
        		tma = new TextMessage[tms.size()];
        	
        		for(int i = 0;i < tms.size();i++)
        			tma[i] = tms.elementAt(i);
        	}
        	
			printResponse(tms!= null);
        }
        
    }

	/**
	 * Called from a BConsole thread; a SeqNo missing from tma is ignored, and the int status is
	 * narrowed to a byte.
	 */
	public synchronized void notifyChangeStatus(int iSeqNo, int iStatus)
	{
		println("Updating status of message with SeqNo:" + iSeqNo + " to "+TextMessage.getStatusString((byte)iStatus));
		if (checkRegistered()) {
			int i = findSeqNo(iSeqNo);
			if(i!=-1)
				tma[i].byStatus = (byte)iStatus;
		}
	}

    /**
     * A SeqNo missing from tma gives -1, which removeMessage reports as a message that does not
     * exist.
     */
    public synchronized void notifyDeleteMessage(int iSeqNo)
    {
        if (checkRegistered())
        {
            removeMessage(findSeqNo(iSeqNo));
        }
    }

	/**
	 * Appends without a duplicate check; if the same SeqNo arrives twice, findSeqNo finds the
	 * first copy.
	 */
	public synchronized void notifyIncomingMessage(TextMessage tm)
	{
		if (checkRegistered())
        {
            addMessage(tm);
        }
	}

	/**
	 * To and Text default to the last values sent, but Urgent defaults to false each time.
	 */
	private void sendMessage()
	{
        if (checkRegistered())
        {
        	sTo = promptForString("To", sTo);
			bUrgent = promptForBoolean("Urgent", false);
			sText = promptForString("Text", sText);

            printResponse(bc.sendMessage(sTo, sText, bUrgent));
        }
	}
    
    private void replyMessage()
    {
        // promptForSeqNo has already confirmed that the SeqNo is in tma, so the lookup index is
        // valid; a message with no sFrom cannot be replied to, and a reply goes to sFromUserName,
        // not to sFrom.
        if (checkRegistered() && promptForSeqNo()) 
        {
            TextMessage tm = getMessage(findSeqNo(iSeqNo));
            if(tm.sFrom == null || tm.sFrom.equals(""))
            {
                printResponse("Cannot reply to VMI message. Please use the send response option");
                return;
            }
            else
            	sTo = tm.sFromUserName;
            bUrgent = promptForBoolean("Urgent", bUrgent);
            sText = promptForString("Text", sText);

            println("Sending reply to "+sTo);
            printResponse(bc.sendMessage(sTo, sText, bUrgent));
        }
    }
    
	/**
	 * Read, delete, archive and unarchive pass the SeqNo to the server without checking tma and do
	 * not change tma themselves; the store follows through the notify callbacks or the next
	 * download.
	 */
	private void readMessage()
	{
        if (checkRegistered())
        {
        	iSeqNo = promptForInt("SeqNo", iSeqNo);
            printResponse(bc.readMessage(iSeqNo));
        }
	}

	private void deleteMessage()
	{
        if (checkRegistered())
        {
    		iSeqNo = promptForInt("SeqNo", iSeqNo);
            printResponse(bc.deleteMessage(iSeqNo));
        }
	}

	private void archiveMessage()
	{
        if (checkRegistered())
        {
        	iSeqNo = promptForInt("SeqNo", iSeqNo);
            printResponse(bc.archiveMessage(iSeqNo));
        }
	}

	private void unarchiveMessage()
	{
        if (checkRegistered())
        {
        	iSeqNo = promptForInt("SeqNo", iSeqNo);
            printResponse(bc.unarchiveMessage(iSeqNo));
        }
	}

	/**
	 * The responses are joined with commas and printed through tl before OK or Failed.
	 */
	private void getResponses() 
	{
        if (checkRegistered()
            && promptForSeqNo()) 
        {
		    StringSet ssResponses = bc.getMessageResponses(iSeqNo);
            if (ssResponses != null)
                tl.handleMessageResponses(iSeqNo, ssResponses.toDelimited(","));

			printResponse(ssResponses!= null);
        }
	}
    
    /**
     * Only messages without an sFrom accept responses, the reverse of replyMessage; the allowed
     * responses are fetched first and shown in the prompt.
     */
    private void sendResponse()
    {
        if (checkRegistered()
            && promptForSeqNo()) 
        {
            TextMessage tm = getMessage(findSeqNo(iSeqNo));
            if(tm.sFrom != null && !tm.sFrom.equals(""))
            {
                printResponse("Cannot send response to non-VMI messages. Please use the send reply option");
                return;
            }
            StringSet ssResponses = bc.getMessageResponses(iSeqNo);
            if (ssResponses == null)
            {
                printResponse(false);
                return;
            }
            sResponse = promptForString("Response("+ssResponses.toDelimited(",")+") ", sResponse);
            printResponse(bc.sendMessageResponse(iSeqNo, sResponse));
        }
	}

	/**
	 * Closes only when connected; BConsole keeps its registration handle, so checkRegistered still
	 * passes afterwards.
	 */
	private void close()
	{
		if (checkConnected())
        	bc.close();
	}

	private int getChoice(String sPrompt, String[] saChoices, int iDefault)
	{
		print(sPrompt);
		String sLine = readLine();
		// Matches the lowercased line against saCommands; for example "Q" becomes "q", index 9,
		// which is coQuit.
		int iChoice = findStringInArray(sLine.toLowerCase(), saCommands);
		if (iChoice == -1)
			iChoice = iDefault;
		return iChoice;
	}

    private boolean checkConnected()
    {
		if (bc.isConnected())
            return true;
        else
        {
        	printResponse("Please make sure the server is running and restart the application");        
            return false;
        }
    }

    private boolean checkRegistered()
    {
        if (bc.isRegistered()) 
            return true;
        else
        {
        	printResponse("Please connect first");
            return false;
        }
    }

    private boolean promptForSeqNo()
    {
        // iSeqNo changes only when the entry is found; with iSeqNo 5 and input 9 not in tma, the
        // not-found line prints and iSeqNo stays 5.
        int iS = promptForInt("SeqNo", iSeqNo);
        int i = findSeqNo(iS);
        if (i == -1) 
        {
            println("Message with that SeqNo not found");
            return false;
        }
        iSeqNo = iS;
        return true;
    }

	/**
	 * Linear scan that returns the first matching index, or -1 when none matches.
	 */
	private int findSeqNo(int iSeqNo)
	{
		for (int i = 0; i < tma.length; i++) 
		{
            if (tma[i].iSeqNo == iSeqNo) 
            	return i;
        }
		return -1;
	}
	
    private TextMessage getMessage(int i)
    {
        return tma[i];
    }

	/**
	 * Copies every other element into an array one shorter; a length of 3 with i of 1 gives a new
	 * array of 2 holding former elements 0 and 2.
	 */
	private void removeMessage(int i)
	{
		if ( i == -1) {
			printResponse("This message does not exist");
			return;
		}
		TextMessage[] tmaNew = new TextMessage[tma.length - 1];
		int c = 0;
		for (int j = 0; j < tma.length; j++) 
		{
            if (j != i) 
                tmaNew[c++] = tma[j];
        }
		tma = tmaNew;
	}
    
	private void addMessage(TextMessage tm)
	{
		TextMessage[] tmaNew = new TextMessage[tma.length+1];
		System.arraycopy(tma, 0, tmaNew, 0, tma.length);
		tmaNew[tma.length] = tm;
		tma = tmaNew;
	}

	//--------------------------------------------
	// Prompting Helper functions
	//--------------------------------------------
	private boolean promptForBoolean(String sPrompt, boolean bDefault)
	{
		// Any answer other than y, in either case, is false; an empty line takes the default.
		String s = promptForString(sPrompt, bDefault ? "y":"n");
		return s.equalsIgnoreCase("y");
	}
	private int promptForInt(String sPrompt, int iDefault)
	{
		// Input that is not a number falls back to the default; "abc" with a default of 4 returns
		// 4.
		String s = promptForString(sPrompt, ""+iDefault);
		int i;
		try {
			i = Integer.parseInt(s);
		} catch (Exception e) {
			i = iDefault;
		}
		return i;
	}
    private String promptForString(String sPrompt, String sDefault)
	{
		print(sPrompt + " [" + sDefault + "]:  ");
		String sLine = readLine();
		// An empty line returns the default; a null line at end of input throws here.
		if (sLine.equals("")) 
			return sDefault;
		return sLine;
	}
	
	//--------------------------------------------
	// Other Utility Helper functions
	//--------------------------------------------
	private int findStringInArray(String s, String[] sa)
	{
		for (int i = 0; i < sa.length; i++) 
		{
			if (s.equals(sa[i])) {
				return i;
			}
		}
		return -1;
	}

	 private String readLine()
	 {
	 	String s;
		 try {
			s = br.readLine();
		} 
	 	catch (IOException e) 
	 	{
			// An IOException counts as an empty line, which the prompts treat as taking the
			// default.
			s = "";
	 	}
		return s;
	 }

	 private void print(String s) 
	 {
		System.out.print(s);
	 }

	 private void println(String s)
	 {
		System.out.println(s);
	 }

	 private void printResponse(boolean b)
	 {
	 		printResponse(b?"OK":"Failed");
	 }

	 /**
	  * Every response is shown in brackets and followed by a fresh prompt.
	  */
	 private void printResponse(String s)
	 {
		 println("["+s+ "]");
		 prompt();
	 }

	 private void prompt()
	 {
		// The prompt shows ">> " when connected and "> " otherwise.
		print(bc.isConnected()?"\n>> ":"\n> ");
	 }
	 
	 //--------------------------------------------
	 // Class TestListener 
	 //--------------------------------------------
	 private class TestListener 
	 {
		/**
		 * Printing handlers for console events; getResponses calls handleMessageResponses.
		 */
		public void handleInfo(String sUserName, String sServerIPAddr)
		{
			MessageTest.this.sUserName = sUserName;
			MessageTest.this.sServerIPAddr = sServerIPAddr;		
			printResponse("Logged in user: "+sUserName+" Server IP Addr: "+sServerIPAddr);
		}

		/**
		 * Replaces the store with the given array as it is passed in.
		 */
		public void handleClear(TextMessage[] tma)
		{
			MessageTest.this.tma = tma;
			printResponse("Downloaded "+tma.length+" undeleted messages.");
		}			
 		public void handleIncomingMessage(TextMessage tm) 
 		{
			printResponse("Incoming Message");
			addMessage(tm);
 			printMessage(tm);
            prompt();
		}
	
		/**
		 * A SeqNo missing from the store only prints a warning and leaves the store as it is.
		 */
		public void handleChangeMessageStatus(int iSeqNo, byte byStatus)
		{
			printResponse("Message status change: SeqNo="+iSeqNo+" Status="+TextMessage.getStatusString(byStatus));
			int i = findSeqNo(iSeqNo);
			if (i == -1) 
				println("Message with this SeqNo is not found in store!");
			else
				tma[i].byStatus = byStatus;
            prompt();
		}

		public void handleDeleteMessage(int iSeqNo)
		{
		    printResponse("Message deleted: SeqNo="+iSeqNo);
			int i = findSeqNo(iSeqNo);
			if (i == -1) 
				println("Message with this SeqNo is not found in store!");
			else
				removeMessage(i);
            prompt();
		}

		public void handleMessageResponses(int iSeqNo, String sResponses)
		{
		    printResponse("Message responses. SeqNo="+iSeqNo+" Responses: "+sResponses);
		}

		public void handleConnectionFailed(IOException e)
		{
			printResponse("Connection to phone failed! "+e.getMessage());
		}
	}
}
