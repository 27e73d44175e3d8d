/*
 * Contact entry for lists that adds phone, site, category and status to the entity checks, keeping
 * category and status as indexes into their own string tables.
 */
package message.common;

public class ContactElement extends EntityElement {

    public int iCategory;
    public String sSite = "";
    public String sPhone = "";
    public int iStatus;

    public static int ccUserDefined = 0;
    public static int ccAdminDefined = 1;
    /**
     * Order is the reverse of Contact.ssCreatorType, so lookups must go by string, never by index.
     */
    public static String [] ssCategory = {"ud", "ad"};

    static final int esNone = 0;
    static final int esOffline = 1;
    static final int esOnline = 2;
    static final int esBusy = 3;
    /**
     * Each status string sits at the position of its es constant, so "3" gives 3, which is esBusy.
     */
    private static final String[] ssStatus = {"0", "1", "2", "3"};    
    
    public void setPhone(String sPhone) {
        this.sPhone = sPhone;
    }
    public String getPhone() {
        return sPhone;
    }
    public void setSite(String sSite) {
        this.sSite = sSite;
    }
    public String getSite() {
        return sSite;
    }
    public int getCategory() {
        return iCategory;
    }
    public void setCategory(String sCategory) {
        iCategory = Util.findStringInArray(sCategory, ssCategory);
    }
    public void setStatus(String sStatus) {
        iStatus = Util.findStringInArray(sStatus, ssStatus);        
    }
    public String toString() {
        return "Name:" + getName() + " Status: " + iStatus;
    }
}
