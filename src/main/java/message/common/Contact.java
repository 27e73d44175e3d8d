/*
 * Contact record read from and written to XML, with the creator stored as an index into
 * ssCreatorType ("ad" is 0, "ud" is 1). fromXMLList walks a contactlist element whose first child,
 * contactcount, sets how many contact children are read, and fromXML fills each one.
 * getContactElementList then turns the array into ContactElement entries for lists. toXML writes
 * the same tags that fromXML reads, and neither of them handles the site fields.
 */
package message.common;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class Contact{
    int iCreatorType;
    String sType;
    String sUserName;
    String sFullName;
    String sSite;
    String sSiteFullName;
    String sPhone;
    int iStatus;
    
        
    public static int ctAdminDefined = 0;
    public static int ctUserDefined = 1;
    public static String [] ssCreatorType = {"ad", "ud"};   
    
    public Contact() {

    }
    
    public void setCreatorType(String sCreatorType) {
        // Stores the string's position in ssCreatorType, so "ud" gives 1; toXML and
        // getContactElementList index ssCreatorType with this value.
        iCreatorType = Util.findStringInArray(sCreatorType, ssCreatorType);
    }
    public void setUserName(String sUserName) {
        this.sUserName = sUserName;
    }
    public void setType(String sType) {
        this.sType = sType;
    }
    public void setFullname(String sFullName) {
        this.sFullName = sFullName;
    }
    public void setSiteFullname(String sSiteFullName) {
        this.sSiteFullName = sSiteFullName;
    }    
    public void setPhone(String sPhone) {
        this.sPhone = sPhone;
    }     
    public void setStatus(int iStatus) {
        this.iStatus = iStatus;
    }    
    
    /**
     * The category receives the creator string, for example "ad", which ContactElement then looks
     * up among its own strings.
     */
    public static CodeElementList getContactElementList(Contact [] cl) {
        CodeElementList cel = new CodeElementList();
        
        for(int i=0; i<cl.length; i++) {
            ContactElement ceContact = new ContactElement();
            ceContact.setCategory(ssCreatorType[cl[i].iCreatorType]);
            ceContact.setType(cl[i].sType);
            // The user name becomes the element's code and the full name its display name; the
            // site fields are not carried over.
            ceContact.setCode(cl[i].sUserName);
            ceContact.setName(cl[i].sFullName);
            ceContact.setPhone(cl[i].sPhone);
            // The int status is passed as text, so 2 becomes "2", which ContactElement.setStatus
            // maps back to index 2.
            ceContact.setStatus(String.valueOf(cl[i].iStatus));
            
            cel.addCodeElement(ceContact);
        }
        return cel;
    }
    
    /**
     * Values are appended unchanged, so a null field appears as the text null.
     */
    public String toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<contact>");
            
            sb.append("<createdby>").append(ssCreatorType[iCreatorType]).append("</createdby>");
            sb.append("<type>").append(sType).append("</type>");
            sb.append("<username>").append(sUserName).append("</username>");
            sb.append("<fullname>").append(sFullName).append("</fullname>");
            sb.append("<phone>").append(sPhone).append("</phone>");
            sb.append("<status>").append(iStatus).append("</status>");
        
        sb.append("</contact>");  
        return sb.toString();
    }
    /**
     * Expects <contactlist><contactcount>N</contactcount> followed by N contact elements; the
     * count is taken as given and the loop reads exactly N. If the root is not contactlist, the
     * result stays empty and that element must close right away for the final require to pass.
     */
    public static Contact [] fromXMLList(KXmlParser parser) throws XmlPullParserException, IOException {
        Contact [] cl = new Contact[0];

        String sName;
        if(parser.nextTag() == KXmlParser.START_TAG) {
            sName = parser.getName();
            if(sName.equals("contactlist")) {
                int iCount = getCount(parser);
                System.out.println("Contacts Count--> " +iCount);
                cl = new Contact[iCount];
                
                for(int i = 0; i<iCount; i++) {
                    // Moves onto the next contact start tag; fromXML then returns with the parser
                    // on that contact's end tag.
                    parser.nextTag();
                    Contact c = new Contact();
                    c.fromXML(parser);
                    cl[i] = c;
                }
                // With zero contacts the parser is still on the contactcount end tag, so there is
                // no contact end tag to check.
                if(iCount > 0) {
                    parser.require(KXmlParser.END_TAG, null, "contact");
                }
            }
     
            // Steps to the closing tag of the outer element opened above.
            parser.nextTag();
            parser.require(KXmlParser.END_TAG, null, sName);
        }
        return cl;
    }
    /**
     * The first child must be contactcount: any other start tag fails the END_TAG require, because
     * nothing past it has been read. Non-numeric text throws NumberFormatException.
     */
    private static int getCount(KXmlParser parser) throws XmlPullParserException, IOException {
        int iCount = 0;
        String sName;
                
        if(parser.nextTag() == KXmlParser.START_TAG) {
            sName = parser.getName();
            if(sName.equals("contactcount")) {
                iCount = Integer.parseInt(parser.nextText());                 
            }
            parser.require(KXmlParser.END_TAG, null, sName);
        }
        return iCount;
        
    }
    /**
     * Each child's text is read with nextText, which leaves the parser on that child's end tag;
     * unrecognised children are skipped the same way, so they must hold only text. The loop ends
     * when nextTag reaches the enclosing end tag.
     */
    public void fromXML(KXmlParser parser) throws XmlPullParserException, IOException {
        String sName;
        
        while(parser.nextTag() == KXmlParser.START_TAG) {
            sName = parser.getName();
                if(sName.equals("createdby")) {
                    setCreatorType(parser.nextText());
                } else if(sName.equals("type")) {
                    setType(parser.nextText());
                } else if(sName.equals("username")) {
                    setUserName(parser.nextText());
                } else if(sName.equals("fullname")) {
                    setFullname(parser.nextText());
                } else if(sName.equals("phone")) {
                    setPhone(parser.nextText());
                } else if(sName.equals("status")) {
                    setStatus(Integer.parseInt(parser.nextText()));
                } else {
                    parser.nextText();
                }
            parser.require(KXmlParser.END_TAG, null, sName);
        }
    }
    

    
}
