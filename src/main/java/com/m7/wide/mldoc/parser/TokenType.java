/*
 * Names a scanner token kind by an id and a display name; equals is not overridden, so two kinds
 * are the same only when they are the same object.
 */
package com.m7.wide.mldoc.parser;

/**
 * The kind of a Scanner token. Kinds are compared by reference: two kinds may share an id.
 */
public class TokenType {
	public final int id;
	public final String name;

	public TokenType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
