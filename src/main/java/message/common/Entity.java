/*
 * Entity record read from an entitylist XML element, using the same count-first layout and
 * tag-by-tag parsing as Contact, and then converted into a CodeElementList of ContactElement
 * entries. The selected flag from the XML becomes the list's selected code, so a list built by
 * getContactElementList comes with its selection already set.
 */
package message.common;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class Entity {
    String sType;
    String sName;
    String sFullName;
    String sSiteName;
    boolean isSelected;
    
    public Entity() {

    }
    
    public void setType(String sType) {
        this.sType = sType;
    }

    public void setName(String sName) {
        this.sName = sName;
    }
    public void setFullName(String sFullName) {
        this.sFullName = sFullName;
    }
    public void setSiteName(String sSiteName) {
        this.sSiteName = sSiteName;
    }    
    /**
     * Only the exact text "1" selects; text for which Util.isNull holds, "0" or "true" all leave
     * the flag false.
     */
    public void setSelected(String sSelected) {
        if(Util.isNull(sSelected)) 
            isSelected = false;
        else 
            isSelected = sSelected.equals("1");
    }
    /**
     * Fields are joined with commas in the order type, name, full name, site name, selected.
     */
    public String toString() {
        StringSet ss = new StringSet();
        ss.add(sType);
        ss.add(sName);
        ss.add(sFullName);
        ss.add(sSiteName);
        ss.add(String.valueOf(isSelected));
        
        return ss.toDelimited(",");
    } 
    
    /**
     * Follows the same steps as Contact.fromXMLList with the entitylist, entitycount and entity
     * tags; the count decides how many entity children are read.
     */
    public static Entity [] fromXMLList(KXmlParser parser) throws XmlPullParserException, IOException {
        Entity [] el = new Entity[0];

        String sName;
        if(parser.nextTag() == KXmlParser.START_TAG) {
            sName = parser.getName();
            if(sName.equals("entitylist")) {
                int iCount = getCount(parser);
                System.out.println("Entity Count--> " +iCount);
                el = new Entity[iCount];
                
                for(int i = 0; i<iCount; i++) {
                    parser.nextTag();
                    Entity e = new Entity();
                    e.fromXML(parser);
                    el[i] = e;
                }
                // A zero count leaves the parser on the entitycount end tag, so no entity end tag
                // is checked.
                if(iCount > 0) {
                    parser.require(KXmlParser.END_TAG, null, "entity");
                }
            }
     
            parser.nextTag();
            parser.require(KXmlParser.END_TAG, null, sName);
        }
        return el;
    }
    /**
     * Requires entitycount as the first child; any other start tag fails the END_TAG require.
     */
    private static int getCount(KXmlParser parser) throws XmlPullParserException, IOException {
        int iCount = 0;
        String sName;
                
        if(parser.nextTag() == KXmlParser.START_TAG) {
            sName = parser.getName();
            if(sName.equals("entitycount")) {
                iCount = Integer.parseInt(parser.nextText());                 
            }
            parser.require(KXmlParser.END_TAG, null, sName);
        }
        return iCount;
        
    }
    /**
     * Consumes child elements until the entity's end tag; as in Contact.fromXML, unknown children
     * are skipped by reading their text.
     */
    public void fromXML(KXmlParser parser) throws XmlPullParserException, IOException {
        String sName;
        
        while(parser.nextTag() == KXmlParser.START_TAG) {
            sName = parser.getName();
                if(sName.equals("name")) {
                    setName(parser.nextText());
                } else if(sName.equals("type")) {
                    setType(parser.nextText());
                } else if(sName.equals("fullname")) {
                    setFullName(parser.nextText());
                } else if(sName.equals("sitename")) {
                    setSiteName(parser.nextText());
                } else if(sName.equals("selected")) {
                    setSelected(parser.nextText());
                } else {
                    parser.nextText();
                }
            parser.require(KXmlParser.END_TAG, null, sName);
        }
    }
    
    /**
     * The name becomes the code, the full name the display name, and the site name the
     * description. When several entities are selected, the last one becomes the selected code;
     * with none selected, the selection stays as the no-argument constructor left it.
     */
    public static CodeElementList getContactElementList(Entity [] el) {
        CodeElementList cel = new CodeElementList();
        
        for(int i=0; i<el.length; i++) {
            ContactElement ce = new ContactElement();
            ce.setType(el[i].sType);
            ce.setCode(el[i].sName);
            ce.setName(el[i].sFullName);
            ce.setDescription(el[i].sSiteName);
            
            cel.addCodeElement(ce);
            if(el[i].isSelected) {
                cel.setSelectedCode(ce.getCode());
            }
        }
        return cel;
    }    
}
