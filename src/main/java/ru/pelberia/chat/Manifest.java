/*
 * Holds one permission name as a string constant in a nested class.
 */
package ru.pelberia.chat;

public final class Manifest
{
	public final static class permission
	{
		public static final String C2D_MESSAGE = "com.didrov.didrov.permission.C2D_MESSAGE";
	}
}
