/*
 * Hands out JDBC connections from a Proxool pool: configure registers the pools from the XML file,
 * and getConnection then asks DriverManager for "proxool." plus a pool alias, so configure must
 * run first.
 */
package cn.com.talrolor.sms.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbUtil {

	private static final Logger log = LoggerFactory.getLogger(DbUtil.class);

	/**
	 * Reads ProxoolConf.xml from the classpath root directory. A configuration failure stops the
	 * caller.
	 */
	public static void configure() {
		try {
			String appDir = DbUtil.class.getClassLoader().getResource("")
					.getPath();
			log.info("proxool.dbpool appDir:" + appDir);

			String path = appDir + File.separator + "ProxoolConf.xml";
			JAXPConfigurator.configure(path, false);
			log.info("proxool.dbpool init succ!");
		} catch (ProxoolException e) {
			throw new IllegalStateException(e);
		}

	}

	public static Connection getConnection() {
		Connection conn = null;
		try {
			Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
			// The same default alias that getConnection(null) resolves to. Any failure returns
			// null instead of throwing, so callers must check the result.
			conn = DriverManager.getConnection("proxool." + "db_appuser");
			return conn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static Connection getConnection(String db) {
		Connection conn = null;
		try {
			String dbName = getDbName(db);
			Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
			conn = DriverManager.getConnection("proxool." + dbName);
			return conn;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps null to the default alias; any other name is passed through as given.
	 */
	public static String getDbName(String db) {
		if (db == null) {
			db = "db_appuser";// 默认读用户库
		}
		return db;
	}
}
