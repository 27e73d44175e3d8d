/*
 * Keeps a numeric id and a Vector of arbitrary objects that add, remove, clear and size all work
 * on. setList adopts the caller's Vector without copying, and getList returns the live Vector, so
 * changes made through either are shared.
 */
package message.common;

import java.util.Vector;

public class VoceraList
{
	protected Vector vList = new Vector();
	private long lId;
	public String getID()
	{
		// The id defaults to 0, so this returns "0" until setID is called.
		return new Long(lId).toString();
	}
	public void setID(long lId)
	{
		this.lId = lId;
	}

	public void addElement(Object oListElement)
	{
		vList.addElement(oListElement);
	}
	public void removeElement(Object oListElement)
	{
		vList.removeElement(oListElement);
	}
	public void setList(Vector vListElements)
	{
		vList = vListElements;
	}
	public Vector getList()
	{
		return vList;
	}
	public Object[] getListArray()
	{
		Object[] o = new Object[vList.size()];
		vList.copyInto(o);
		return o;
	}
	public void clear()
	{
		vList.removeAllElements();
	}
	public int size()
	{
		return vList.size();
	}

	public static boolean isNull(String sString)
	{
		if(sString==null)
		{
			return true;
		}
		return false;
	}
}
