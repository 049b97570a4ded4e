/*
 * Mutable row model for the message list, with a read flag.
 */
package com.ixdavo.message;

public class MessageItem {
	public String title;
	public String msg;
    public int iRead;
    public int iconRes;
	public SlidingDeleteSlideView slideView;
}
