/*
 * Adds entity-kind checks to CodeElement by matching the type string against ssTypes, whose
 * positions equal the et constants ("g" is etGroup, 1), and derives from that which actions an
 * entity allows.
 */
package message.common;

public abstract class EntityElement extends CodeElement {
    public static final int etUser = 0;
    public static final int etGroup = 1;
    public static final int etABE = 2;
    public static final int etPersonal = 3;
    public static final int etSite = 4;
    public static final int etDevice = 5;
    static final String[] ssTypes = {"u", "g", "abe", "p", "s", "d"};    

    
    /**
     * iType must be between 0 and 5 or the array index throws; a null type throws
     * NullPointerException.
     */
    public boolean isEntityType(int iType) {
        if(getType().equals(ssTypes[iType])) return true;
        return false;
    }
    public boolean isUser() {
        return isEntityType(etUser);
    }
    public boolean isGroup() {
        return isEntityType(etGroup);
    }   
    
    /**
     * Only the abe and personal types return false; every other lookup result falls through to
     * true.
     */
    public boolean isUrgentCallable() {
        switch(Util.findStringInArray(getType(), ssTypes)) {
        case etABE:
        case etPersonal:
            return false;
        case etDevice:
        case etUser:
        case etGroup:
        case etSite:
        }//End switch
        return true;        
    }
    
    public boolean isTextable() {
        return isUrgentCallable();
    }
    public boolean isTextEnabled() {
        return !isEveryOneGroup();
    }
    
    /**
     * Matches g-everyone, g-everyoneeverywhere or any code starting with g-everyone-; these groups
     * are the only elements for which isTextEnabled returns false.
     */
    public boolean isEveryOneGroup() {
        return isGroup() && 
            (getCode().equals("g-everyone") || getCode().equals("g-everyoneeverywhere") || getCode().startsWith("g-everyone-"));
    }
    
    public boolean isBroadcastable() {
        return isGroup();
    }    
}
