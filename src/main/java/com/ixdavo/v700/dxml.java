package com.ixdavo.v700;

import java.util.ArrayList;
import java.util.List;

/**
 * The XML body of every request and event. Values are read and written at slash paths such as
 * "/params/data/params/event_url"; setting a value creates the elements on the way.
 */
public class dxml {

	private static class node {
		String name;
		StringBuilder text = new StringBuilder();
		List<node> child = new ArrayList<node>();

		node(String name) {
			this.name = name;
		}

		node find(String name, boolean create) {
			for (node n : child) {
				if (n.name.equals(name)) return n;
			}
			if (!create) return null;
			node n = new node(name);
			child.add(n);
			return n;
		}
	}

	private node root = new node(null);

	private node at(String path, boolean create) {
		node n = root;
		for (String s : path.split("/")) {
			if (s.length() == 0) continue;
			n = n.find(s, create);
			if (n == null) return null;
		}
		return n;
	}

	public void setText(String path, String text) {
		node n = at(path, true);
		n.text.setLength(0);
		if (text != null) n.text.append(text);
	}

	public void setInt(String path, int value) {
		setText(path, String.valueOf(value));
	}

	/** Null when the path is absent. */
	public String getText(String path) {
		node n = at(path, false);
		return n == null ? null : n.text.toString();
	}

	/** def when the path is absent or its text is not a number. */
	public int getInt(String path, int def) {
		String s = getText(path);
		if (s == null) return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Reads an XML text; a null or empty body leaves this empty. */
	public void parse(String body) {
		root = new node(null);
		if (body == null) return;
		List<node> stack = new ArrayList<node>();
		stack.add(root);
		int i = 0, len = body.length();
		while (i < len) {
			node top = stack.get(stack.size() - 1);
			int lt = body.indexOf('<', i);
			if (lt < 0) lt = len;
			if (lt > i) top.text.append(unescape(body.substring(i, lt)));
			if (lt >= len) break;
			if (body.startsWith("<!--", lt)) {
				int e = body.indexOf("-->", lt);
				i = e < 0 ? len : e + 3;
				continue;
			}
			int gt = body.indexOf('>', lt);
			if (gt < 0) break;
			String tag = body.substring(lt + 1, gt);
			i = gt + 1;
			if (tag.startsWith("?") || tag.startsWith("!")) continue;
			if (tag.startsWith("/")) {
				// A container keeps no text of its own: only the indentation between its children.
				if (!top.child.isEmpty() && top.text.toString().trim().length() == 0) top.text.setLength(0);
				if (stack.size() > 1) stack.remove(stack.size() - 1);
				continue;
			}
			boolean empty = tag.endsWith("/");
			String name = tag.replaceFirst("/$", "").trim().split("\\s+")[0];
			node n = new node(name);
			top.child.add(n);
			if (!empty) stack.add(n);
		}
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static void write(node n, StringBuilder sb) {
		sb.append('<').append(n.name).append('>');
		sb.append(n.text.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
		for (node c : n.child) write(c, sb);
		sb.append("</").append(n.name).append('>');
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (node n : root.child) write(n, sb);
		return sb.toString();
	}
}
