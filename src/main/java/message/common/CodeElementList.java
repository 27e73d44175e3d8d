/*
 * Ordered list of CodeElement entries kept in the inherited Vector vList, plus a selected code
 * that marks one entry by its code rather than by its position. Lookups scan linearly and return
 * the first match by name, by code or by the selected code, while setSelectedIndex turns a
 * position into the stored code. sort returns a clone whose vList is reordered by name with a
 * stable insertion sort, and the clone keeps the selection.
 */
package message.common;

import java.util.Vector;

public class CodeElementList extends VoceraList {

    private String sSelectedCode;
    
    private String removeSpecialChars(String s) {
        StringBuffer sb = new StringBuffer();
        for(int i =0; i<s.length(); i++) {
            switch(s.charAt(i)) {
            case ' ':
            case '(':
            case ')':
            case '+':
            case ',':
            case '-':
            case '~':
                break;
            default: 
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }
    /**
     * Codes are the array positions as text, so {"Red","Blue"} gives codes "0" and "1". This
     * constructor leaves sSelectedCode null, which getSelectedIndex reports as -1.
     */
    public CodeElementList(String [] ssList) {
        for(int i = 0; i<ssList.length; i++) {
            this.addCodeElement(new CodeElement(Integer.toString(i), ssList[i]));
        }
    }
    public CodeElementList() {
        sSelectedCode = "";
    }
    
    
    public String getSelectedCode() {
        return sSelectedCode;
    }
    
    public void setSelectedCode(String sCode) {
        sSelectedCode = sCode;
    }
    /**
     * An index at or past the size leaves the selection unchanged, because elementAt returns null.
     */
    public void setSelectedIndex(int iSelectedIndex) {
        CodeElement ce = elementAt(iSelectedIndex);
        if(ce != null) {
            setSelectedCode(ce.getCode());
        }
    }
    
    /**
     * With bAllowEmpty false, an empty selected code counts as no selection; with true, it can
     * match an element whose code is empty. When codes repeat, the first matching element's index
     * is returned.
     */
    public int getSelectedIndex(boolean bAllowEmpty) {
        if(sSelectedCode == null) return -1;
        if(bAllowEmpty == false && sSelectedCode.equals("")) return -1;
        for(int i=0; i<vList.size(); i++) {
            CodeElement ce = (CodeElement)vList.elementAt(i);
            if(ce.getCode().equals(sSelectedCode)) { 
                return i;
            }
        }
        return -1;
    }
    public int getSelectedIndex() {
        return getSelectedIndex(false);
    }
    
    public void addCodeElement(CodeElement pCodeElement) {
        if(pCodeElement != null) {
            vList.addElement(pCodeElement);
        }
    }
    public void addCodeElementAt(CodeElement pCodeElement, int iIndex) {
        if(pCodeElement != null) {
            vList.insertElementAt(pCodeElement, iIndex);
        }
    }    

    /**
     * Only the upper bound is checked; a negative index reaches Vector.elementAt, which throws.
     */
    public CodeElement elementAt(int iIndex) {
        if(vList.size() <= iIndex) return null;
        return (CodeElement)vList.elementAt(iIndex);
    }
    
    public CodeElement getFirstElement() {
        if(vList.size() > 0) {
            return (CodeElement)vList.elementAt(0);
        }
        return null;
    }

    
    /**
     * Matches by display name, not by code; null entries are skipped.
     */
    public CodeElement getCodeElement(String pName) {
        if(isNull(pName)) { return null; }
        
        for(int i=0; i<vList.size(); i++) {
            CodeElement ceCodeElement = (CodeElement)vList.elementAt(i);
            if(ceCodeElement != null) {
                if(ceCodeElement.getName().equals(pName)) {
                    return ceCodeElement;
                }
            }            
        }
        return null;
    }
    public CodeElement getCodeElementByCode(String pCode) {
        if(isNull(pCode)) { return null; }
        
        for(int i=0; i<vList.size(); i++) {
            CodeElement ceCodeElement = (CodeElement)vList.elementAt(i);
            if(ceCodeElement != null) {
                if(ceCodeElement.getCode().equals(pCode)) {
                    return ceCodeElement;
                }
            }            
        }
        return null;
    }
    public int getIndexForCode(String pCode) {
        if(isNull(pCode)) return -1;
        for(int i=0; i<vList.size(); i++) {
            CodeElement ceCodeElement = (CodeElement)vList.elementAt(i);
            if(ceCodeElement != null) {
                if(ceCodeElement.getCode().equals(pCode)) {
                    return i;
                }
            }            
        }
        return -1;
    }
    /**
     * This method has no empty-selection rule, and a null selection matches nothing, so the result
     * is null.
     */
    public CodeElement getSelectedElement() {
        for(int i=0; i<vList.size(); i++) {
            CodeElement ce = (CodeElement)vList.elementAt(i);
            if(ce.getCode().equals(sSelectedCode)) return ce;
        }
        return null;
    }
    
    public String [] getCodeAsStringList() {
        String [] sList = new String[vList.size()];
        for(int i=0; i<sList.length; i++) {
            sList[i] = ((CodeElement)(vList.elementAt(i))).getCode();
        }
        return sList;
    }
    public String [] getNameAsStringList() {
        String [] sList = new String[vList.size()];
        for(int i=0; i<sList.length; i++) {
            sList[i] = ((CodeElement)(vList.elementAt(i))).getName();
        }
        return sList;
    }
    
    /**
     * CodeElement does not override equals, so removal is by identity: a distinct element with the
     * same fields is not removed.
     */
    public boolean remove(CodeElement ce) {
        if(ce == null) return false;
        return vList.removeElement(ce);
    }
    
    /**
     * Removes only the first element with the code; the break also ends the scan right after the
     * shift that removal causes.
     */
    public void removeCodeElementByCode(String pCode) {
        if(isNull(pCode)) {return;}
        for(int i=0; i<vList.size(); i++) {
            CodeElement ceCodeElement = (CodeElement)vList.elementAt(i);
            if(ceCodeElement.getCode().equals(pCode)) {
                vList.removeElementAt(i);
                break;
            }
        }
    }    

    /**
     * The clone carries the selected code and the list passed to setList, and only the clone's
     * vList is passed to the sort.
     */
    public CodeElementList sort() {
        CodeElementList cel = (CodeElementList)clone();
        insertionSort(cel.vList);
        
        return cel;
    }
    
    public Object clone() {
        CodeElementList returnList = new CodeElementList();
        returnList.setList(vList);
        returnList.setSelectedCode(sSelectedCode);
        return returnList;
    }

    /**
     * Stable, because elements shift only while their left neighbour compares strictly greater.
     * With names c, a, b: i=1 shifts c right and puts a at 0, giving a, c, b; i=2 shifts c once,
     * stops at a and places b, giving a, b, c. Every element must implement CodeComparable.
     */
    public static void insertionSort(Vector vect){
        for (int i=1; i<vect.size(); i++){
            /* Invariant: top elements vect[0] .. vect[i-1] gets sorted */
            /* Therefore, insert vect[i] into that sequence */
            CodeComparable x = (CodeComparable)vect.elementAt(i);
            int j = i;
            while(j>0 && ((CodeComparable)vect.elementAt(j-1)).compareTo(x) > 0) {
                vect.setElementAt(vect.elementAt(j-1), j);
                j--;
            }
            vect.setElementAt(x, j);
        }
    }    
    
}
