/*
 * Ordered list of strings in a Vector that acts as a set only through add, which skips any string
 * already present; addMulti, insert, setElementAt and replace allow duplicates. Lookups are linear
 * scans using equals. The set operations build new instances, in an order fixed by which operand
 * they iterate.
 */
package message.common;

import java.util.Vector;

public class StringSet {
	
	private Vector vStrings;
	
	public StringSet() {
		vStrings = new Vector();
	}
	
	public StringSet(String s) {
		this();
		add(s);
	}
	
	public StringSet(String sA, String sB) {
		this();
		add(sA);
		add(sB);
	}
	
	public StringSet(String sA, String sB, String sC) {
		this();
		add(sA);
		add(sB);
		add(sC);
	}
	
	public StringSet(String sA, String sB, String sC, String sD) {
		this(sA, sB, sC);
		add(sD);
	}
	
	public StringSet(String[] sa) {
		this();
		for (int i=0; i< sa.length; i++) {
			add (sa[i]);
		}
	}
	
	/**
	 * Returns the backing Vector itself, so changes made through it alter this set and skip the
	 * duplicate check.
	 */
	public Vector getVector() {
		return vStrings;
	}
	
	public boolean add(String s) {
		if(contains(s)) {
			return false;
		} else {
			vStrings.addElement(s);
			return true;
		}
	}
	
	public void addMulti(String s) {
		vStrings.addElement(s);
	}
	
	public boolean addNonEmpty(String s) {
		return !s.equals("") && add(s);
	}
	
	public void addMultiNonEmpty(String s) {
		if (!s.equals(""))
			addMulti(s);
	}
	
	public void insert(String s, int i) {
		vStrings.insertElementAt(s, i);
	}
	
	public void setElementAt(String s, int i) {
		vStrings.setElementAt(s, i);
	}
	
	public void add(StringSet ss) {
		for (int i=0; i<ss.size(); i++) {
			add(ss.elementAt(i));
		}
	}
	
	public void addMulti(StringSet ss) {
		for (int i=0; i<ss.size(); i++) {
			addMulti(ss.elementAt(i));
		}
	}
	
	/**
	 * Removes only the first equal entry.
	 */
	public void remove(String s) {
		int i = find(s);
		if (i!=-1) vStrings.removeElementAt(i);
	}
	
	public void remove(StringSet ss) {
		for (int i = 0; i<ss.size(); i++) {
			remove(ss.elementAt(i));
		}
	}
	
	public void remove(int i) {
		vStrings.removeElementAt(i);
	}
	
	/**
	 * Replaces every equal entry, which can create duplicates.
	 */
	public void replace(String sOld, String sNew) {
		for (int i=0; i<size(); i++) {
			if (elementAt(i).equals(sOld)) {
				setElementAt(sNew, i);
			}
		}
	}
	
	public StringSet copy() {
		StringSet ss = new StringSet();
		ss.addMulti(this);
		return ss;
	}
	
	public int indexOf(String s) {
		return(find(s));
	}

	public boolean contains(String s) {
		return(find(s) != -1);
	}
	
	/**
	 * True when every element of ss is present; an empty ss gives true.
	 */
	public boolean contains(StringSet ss) {
		for (int i=0; i<ss.size(); i++) {
			if (!contains(ss.elementAt(i)))
				return false;
		}
		return true;
	}
	
	public String elementAt(int i) {
		return((String) vStrings.elementAt(i));
	}
	
	/**
	 * Keeps this set's order and drops its repeats, since results go through add.
	 */
	public StringSet difference(StringSet ss) {
		StringSet ssDiff = new StringSet();
		for (int i=0; i<size(); i++) {
			String s = elementAt(i);
			if (!ss.contains(s)) {
				ssDiff.add(s);
			}
		}
		return ssDiff;
	}
	
	public int size() {
		return vStrings.size();
	}
	
	/**
	 * s must not be null, as equals is called on it.
	 */
	public int find(String s) {
		int c = size();
		for (int i=0; i<c; i++) {
			if (s.equals(elementAt(i)))
				return i;
		}
		return -1;
	}
	
	/**
	 * Checks size and containment both ways only, so with duplicates, ["a","a"] and ["a","b"]
	 * differ but ["a","b"] and ["b","a"] are equal.
	 */
	public boolean isEqual(StringSet ss) {
		return (size() == ss.size() && contains(ss) && ss.contains(this));
	}
	
	public boolean equals(Object o) {
		return isEqual((StringSet)o);
	}
	
	
	/**
	 * Picks by the low 32 bits of the clock modulo size, so size 3 and a value of 1000 give index
	 * 1. Calls within the same millisecond pick the same element.
	 */
	public String chooseRandom () {
		if (size() == 0) {
			return "";
		} else if (size() == 1) {
			return elementAt(0);
		} else {
			int iRandom = Math.abs((int) System.currentTimeMillis()) % size();
			return elementAt(iRandom);
		}
	}
	
	/**
	 * Same comma join as toDelimited(",").
	 */
	public String toString() {
		String s = "";
		int c = size();
		for (int i=0; i<c; i++) {
			if (i!=0)
				s = s + ",";
			s = s + elementAt(i);
		}
		return s;
	}
	
	public String[] toArray() {
		String[] sa = new String[size()];
		// Copy elements into this array;
		vStrings.copyInto(sa);
		return sa;
	}

	/**
	 * Starts from a copy of ss, keeping its repeats, then appends this set's new elements: [a,b]
	 * union [b,c] gives [b,c,a].
	 */
	public StringSet union(StringSet ss) {
		StringSet ssU = ss.copy();
		ssU.add(this);
		return ssU;
	}
	
	/**
	 * Order follows ss, and repeats in ss appear once.
	 */
	public StringSet intersection(StringSet ss) {
		StringSet ssI = new StringSet();
		for (int i=0; i<ss.size(); i++) {
			if (contains(ss.elementAt(i))) {
				ssI.add(ss.elementAt(i));
			}
		}
		return ssI;
	}

	public boolean intersects(StringSet ss) {
		for (int i=0; i<ss.size(); i++) {
			if (contains(ss.elementAt(i))) {
				return true;
			}
		}
		return false;
	}
	
	public void empty() {
		vStrings.removeAllElements();
	}
	
	public boolean isEmpty() {
		return (size()==0);
	}
	
	public void initCap() {
		for (int i=0; i<size(); i++) {
			setElementAt(initCap(elementAt(i)), i);
		}
	}
	
	/**
	 * Upper-cases the first character and lower-cases the rest: "hELLO" gives "Hello".
	 */
	public static String initCap(String s) {
	    if (s.equals("")) return "";
	    StringBuffer sb = new StringBuffer();
	    sb.append(Character.toUpperCase(s.charAt(0)));
	    for (int i=1; i<s.length(); i++) {
	    	sb.append(Character.toLowerCase(s.charAt(i)));
	    }
		return sb.toString();
	}
	
	/**
	 * Keeps entries that become equal after lowering, e.g. [A,a] gives [a,a].
	 */
	public StringSet toLowerCase() {
		StringSet ssLower = new StringSet();
		int c = size();
		for (int i=0; i<c; i++) {
			ssLower.addMulti(elementAt(i).toLowerCase());
		}
		return ssLower;
	}
	
	/**
	 * All entries but the first, with duplicates kept; empty or single-entry sets give an empty
	 * result.
	 */
	public StringSet getTail() {
		StringSet ss = new StringSet();
		for (int i=1; i<size(); i++) {
			ss.addMulti(elementAt(i));
		}
		return ss;
	}
	
	public String toDelimited(String sDelimiter) {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<size(); i++) {
			if (i>0) sb.append(sDelimiter);
			sb.append(elementAt(i));
		}
		return sb.toString();
	}
	
	/**
	 * Splits on the literal delimiter, not a regex, and drops repeats: "a,b,a" gives [a,b], "a,"
	 * gives [a,""], and "" gives an empty set.
	 */
	public static StringSet fromDelimited(String s, String sDelimiter) {
		StringSet ss = new StringSet();
		if (!s.equals("")) {
			int i = 0;
			int j;
			while ((j = s.indexOf(sDelimiter, i)) != -1) {
				ss.add(s.substring(i, j));
				i = j + sDelimiter.length();
			}
			ss.add(s.substring(i));
		}
		return ss;
	}

	/**
	 * Dedups before trimming, so "a, a" keeps both pieces and yields [a,a].
	 */
	public static StringSet fromDelimitedTrim(String s, String sDelimiter) {
		StringSet ss = fromDelimited(s,sDelimiter);
		StringSet ssTrim = new StringSet();
		for (int i=0; i<ss.size(); i++) {
			ssTrim.addMulti(ss.elementAt(i).trim());
		}
		return ssTrim;
	}

	/**
	 * Trims before the duplicate check, so "a, a" yields [a].
	 */
	public static StringSet fromDelimitedTrimUnique(String s, String sDelimiter) {
		StringSet ss = fromDelimited(s,sDelimiter);
		StringSet ssTrim = new StringSet();
		for (int i=0; i<ss.size(); i++) {
			ssTrim.add(ss.elementAt(i).trim());
		}
		return ssTrim;
	}

	/**
	 * Keeps every piece, and unlike fromDelimited an empty input yields [""].
	 */
	public static StringSet fromDelimitedMulti(String s, String sDelimiter) {
		StringSet ss = new StringSet();
		int i = 0;
		int j;
		while ((j = s.indexOf(sDelimiter, i)) != -1) {
			ss.addMulti(s.substring(i, j));
			i = j + sDelimiter.length();
		}
		ss.addMulti(s.substring(i));
		return ss;
	}
}
