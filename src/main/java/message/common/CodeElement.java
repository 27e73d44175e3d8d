/*
 * Holds a code paired with a display name, plus an optional description and type string, all
 * starting empty; elements order by name when CodeElementList sorts them.
 */
package message.common;

public class CodeElement implements CodeComparable {
    private String sName = "";
    private String sCode = "";
    private String sDescription = "";
    private String sType = "";
    
    public CodeElement() {
        sName = "";
    }
    public CodeElement(String pCode, String pName) {
        sName = pName;
        sCode = pCode;
    }
    public CodeElement(String pCode, String pName, String pDescription) {
        sName = pName;
        sCode = pCode;
        sDescription = pDescription;
    }
    
    public void setName(String pName) {
        sName = pName;
    }
    public String getName() {
        return sName;
    }
    public void setType(String sType) {
        this.sType = sType;
    }
    public String getType() {
        return sType;
    }
    public void setDescription(String pDescription) {
        sDescription = pDescription;
    }
    public String getDescription() {
        return sDescription;
    }
    public String getCode() {
        return sCode;
    }
    public void setCode (String pCode) {
        sCode = pCode;
    }
    /**
     * Compares names only, case-sensitively by character value, so "Bob" sorts before "alice" (B
     * is 66, a is 97). A non-CodeElement argument throws ClassCastException, and a null name
     * throws NullPointerException.
     */
    public int compareTo(Object oElement) {
        CodeElement ce = (CodeElement)oElement;
        return getName().compareTo(ce.getName());
    }    
    
}
