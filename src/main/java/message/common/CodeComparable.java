package message.common;

/**
 * Used by CodeElementList.insertionSort; a positive result means this element sorts after oElement.
 */
public interface CodeComparable {
    public int compareTo(Object oElement);
}
