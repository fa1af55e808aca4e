/*
 * Contract for opening a JDBC connection from a database folder and template, deleting or
 * detecting a database at a location, and storing an object as a blob in a prepared statement.
 */
package com.m7.wide.storage;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IDataBaseMgr {

	public Connection open(File dbDirectory, String dbTemplate, boolean create)
			throws StorageException;

	public void deleteDb(File dbLocation);

	public boolean isExistingDb(File dbLocation);


	public void putBlob(PreparedStatement statement, Object object, int index)
			throws IOException, SQLException;
}
