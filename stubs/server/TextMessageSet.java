/*
 * Stand-in for the messaging server's console API (package server), which the project lacks:
 * the messages a console call returns, read with size() and elementAt(i).
 */
package server;

import java.util.Vector;

public class TextMessageSet extends Vector<TextMessage>
{
}
