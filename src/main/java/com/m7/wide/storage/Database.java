/*
 * Wraps one JDBC connection that the shared IDataBaseMgr opens for a database folder and template
 * when the object is built.
 */
package com.m7.wide.storage;

import com.m7.wide.LogMgr;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

public class Database {

	protected File mDbFolder;
	private String mTemplateName;
	private Connection m_conn = null;

	public Database(File dbFolder, String templateName, boolean create)
			throws StorageException {
		mDbFolder = dbFolder;
		mTemplateName = templateName;
		m_conn = DataBaseFactory.getDataBaseMgr().open(dbFolder, templateName,
				create);
	}

	/**
	 * Logs a failed close and clears the connection anyway, so getConnection returns null
	 * afterward and a second close does nothing.
	 */
	protected void close() {

		if (m_conn != null) {
			try {
				m_conn.close();
			} catch (SQLException e) {
				LogMgr.getUnhandledExceptionLogger().error("closing conn", e);
			}
		}
		m_conn = null;
	}

	public Connection getConnection() {
		return m_conn;
	}
}
