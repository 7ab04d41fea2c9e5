/*
 * One chat message as MyArrayAdapter stores, filters and draws it; public fields with no logic.
 */
package ru.pelberia.chat;

public class ListItemObject
{
	public String senderPhoto;
	public String senderName;
	public String messageText;
	public String fromId;
	public String toId;
	public long   messageTime;
	public long   messageId;
	public String event;
	public boolean isPrivate;
}
