package message.common;

/**
 * Used by CodeElementList.insertionSort; a positive result means this element sorts after obj1.
 */
public interface CodeComparable {
    public int compareTo(Object obj1);
}
