/*
 * Single shared gateway that turns application actions (adding a contact, sending a message or a
 * reply, pinging, changing message status) into HttpConnect requests. Each call packs named
 * parameters into a CodeElementList, putting the parameter key in the code slot and the value in
 * the name slot, and hands it to HttpConnect with an endpoint constant. Calls that pass a listener
 * are started with start() and report back through one of the inner handlers. Calls that pass null
 * read the reply with getHttpResponse() and send it through checkResponse. The only mutable
 * instance state is the single registered AddContactListener, which addContact's handler notifies
 * after the server replies.
 */
package message.common;

import message.client.HttpConnect;

public class ApplicationBean {
    /**
     * At most one listener is held: adding another replaces it, and removal clears it no matter
     * which caller asks.
     */
    private AddContactListener acl;
    /**
     * Created on the first getInstance call and kept from then on.
     */
    private static ApplicationBean ab;
    
    /**
     * Lazy creation is synchronized, so threads calling this at the same time share one instance.
     */
    public static synchronized ApplicationBean getInstance() {
        if(ab == null) ab = new ApplicationBean();
        return ab;
    }
    public synchronized void addNewContactAddedListener(AddContactListener aclInput) {
        acl = aclInput;
    }    
    public synchronized void removeNewContactAddedListener() {
        acl = null;
    }   
    

    public synchronized void addContact(CodeElement ceEntity) {
        CodeElementList cel = new CodeElementList();
        // The entity's code is sent as contactid and its display name as contactname.
        cel.addCodeElement(new CodeElement("contactid", ceEntity.getCode()));
        cel.addCodeElement(new CodeElement("contactname", ceEntity.getName()));
        // The handler captures the selected code of this new list, which nothing has set, so it
        // carries whatever the no-argument constructor stored.
        HttpConnect ht = new HttpConnect(HttpConnect.urlAddToContacts, cel, new AddContactHandler(cel.getSelectedCode()));
        ht.start();
    }
    
    /**
     * Non-static inner class so that it can read the outer acl field at the moment the reply is
     * processed.
     */
    class AddContactHandler implements HttpConnect.WebServiceListener {
        String sSelectedCode;
        AddContactHandler(String sSelectedCode) {
            this.sSelectedCode = sSelectedCode;
        }
        public void processHttpData(int iAction, String sData) {
            // Reading acl once into a local keeps the null check and the call on the same listener
            // even if removeNewContactAddedListener runs in between; this read takes no lock.
            AddContactListener aclNow = acl;
            if(aclNow != null) 
                aclNow.onContactAdded(sData, sSelectedCode);
            
            // The success alert is logged whether or not a listener was registered.
            ApplicationBean.raiseInfoAlert("Contact added to Favorites successfully");
        }
        public void processError(int iAction, String sMessage) {
            ApplicationBean.raiseInfoAlert(sMessage);
        }
        
    }

    public interface AddContactListener {
        public void onContactAdded(String sData, String sSelectedCode);
    }
 
    /**
     * Parameters are built before the readiness check; when HttpConnect is not ready, the reason
     * goes into sbErrorMessage and false is returned without sending anything.
     */
    public synchronized boolean sendMessageRequest(String sRecipient, String sMessage, StringBuffer sbErrorMessage) {
        CodeElementList cel = new CodeElementList();
        cel.addCodeElement(new CodeElement("recipient", sRecipient));
        cel.addCodeElement(new CodeElement("message", sMessage));  
        if(!HttpConnect.isReady()) {
            sbErrorMessage.append("Not ready for requests");
            return false;
        }
        // A null listener pairs with getHttpResponse(), which returns the reply here instead of
        // passing it to a handler.
        HttpConnect ht = new HttpConnect(HttpConnect.urlSendMessage, cel, null);
        String sData = ht.getHttpResponse();
        return checkResponse(sData, sbErrorMessage);
    }
    /**
     * Unlike sendMessageRequest this method is not synchronized; it checks readiness first and
     * sends the seqno as decimal text, so 42 becomes "42".
     */
    public boolean sendMessageResponse(int iSeqNo, String sResponse, StringBuffer sbErrorMessage) {
        if(!HttpConnect.isReady()) {
            sbErrorMessage.append("Not ready for requests");
            return false;
        }
        CodeElementList cel = new CodeElementList();
        cel.addCodeElement(new CodeElement("seqno", String.valueOf(iSeqNo)));
        cel.addCodeElement(new CodeElement("response", sResponse));
        HttpConnect ht = new HttpConnect(HttpConnect.urlSendMessageResponse, cel, null);
        String sData = ht.getHttpResponse();
        return checkResponse(sData, sbErrorMessage);        
    }  
    
    public boolean checkResponse(String sData, StringBuffer sbErrorMessage) {
        return true;
    }
    
    public void sendPing() {
        if(!HttpConnect.isReady()) return;
        
        // The cast selects the CodeElementList constructor overload for the null parameter list; a
        // ping carries no parameters.
        HttpConnect ht = new HttpConnect(HttpConnect.urlPing, (CodeElementList)null, new NoResponseExpectedHandler());
        ht.start();  
    } 
    /**
     * Shared by ping and the async status changes: success data is ignored, and only errors are
     * logged as info alerts.
     */
    class NoResponseExpectedHandler implements HttpConnect.WebServiceListener {
        public void processHttpData(int iAction, String sData) {
        }
        public void processError(int iAction, String sMessage) {
            ApplicationBean.raiseInfoAlert(sMessage);
        }
        
    }
    /**
     * Starts any action through HttpConnect.start() with a listener supplied by the caller.
     */
    public void executeHttp(int iAction, CodeElementList celParameters, HttpConnect.WebServiceListener wsl) {
        HttpConnect hc = new HttpConnect(iAction, celParameters, wsl);
        hc.start();
    }
    public synchronized void changeMessageStatusASyncRequest(int iSeqNo, int iStatus, boolean bSet) {
        // Returns silently when not ready; unlike the sync variant, nothing reports the failure to
        // the caller.
        if(!HttpConnect.isReady()) return;
        
        CodeElementList cel = new CodeElementList();
        cel.addCodeElement(new CodeElement("seqno", String.valueOf(iSeqNo)));
        cel.addCodeElement(new CodeElement("status", String.valueOf(iStatus)));
        // The flag is sent as "true" or "false".
        cel.addCodeElement(new CodeElement("set", String.valueOf(bSet)));
        
        executeHttp(HttpConnect.urlChangeMessageStatus, cel, new NoResponseExpectedHandler());
        
    }    
    /**
     * Sends the same changeMessageStatus parameters as the async variant but blocks and skips the
     * readiness check.
     */
    public synchronized boolean changeMessageStatusSyncRequest(int iSeqNo, int iStatus, boolean bSet, StringBuffer sbErrorMessage) {
        CodeElementList cel = new CodeElementList();
        cel.addCodeElement(new CodeElement("seqno", String.valueOf(iSeqNo)));
        cel.addCodeElement(new CodeElement("status", String.valueOf(iStatus)));
        cel.addCodeElement(new CodeElement("set", String.valueOf(bSet)));      
        HttpConnect ht = new HttpConnect(HttpConnect.urlChangeMessageStatus, cel, null);
        String sData = ht.getHttpResponse();
        return checkResponse(sData, sbErrorMessage);
    }
    
    /**
     * Adds one seqno entry per array element, so the request repeats the seqno key; an empty array
     * sends only status and set. Readiness is not checked here.
     */
    public synchronized void changeMultiMessageStatusASyncRequest(String [] ssSeqNo, int iStatus, boolean bSet) {
        CodeElementList cel = new CodeElementList();
        for(int i = 0; i<ssSeqNo.length; i++) {
            cel.addCodeElement(new CodeElement("seqno", ssSeqNo[i]));
        }
        cel.addCodeElement(new CodeElement("status", String.valueOf(iStatus)));
        cel.addCodeElement(new CodeElement("set", String.valueOf(bSet)));
        
        executeHttp(HttpConnect.urlChangeMessageStatus, cel, new NoResponseExpectedHandler());
        
    }    
    
    /**
     * Both alert helpers only log, tagged "Error Alert" or "Info Alert"; they are static so the
     * inner handlers can call them directly.
     */
    public static void raiseErrorAlert(String sMessage) {
        Util.logMessage("Error Alert", sMessage);
    }

    public static void raiseInfoAlert(String sMessage) {
        
        Util.logMessage("Info Alert", sMessage);
    }    
}
