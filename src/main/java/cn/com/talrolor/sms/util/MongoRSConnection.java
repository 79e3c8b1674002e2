/*
 * Lazily builds one shared MongoDB client for a replica set from SystemMessage settings and hands
 * out the configured database. getDB is synchronized, so the first caller runs init and later
 * callers reuse the same static client.
 */
package cn.com.talrolor.sms.util;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

public class MongoRSConnection {
	private static MongoClient mongo = null;
	private static String dbName = SystemMessage.getString("dbName");;

	private MongoRSConnection() {
	};

	public static synchronized DB getDB() {
		if (mongo == null) {
			init();
		}
		return mongo.getDB(dbName);
	}

	// 服务器地址
	private static void init() {
		String hosts = SystemMessage.getString("mongdb_rs_hosts");
		String ports = SystemMessage.getString("mongdb_rs_ports");

		List<ServerAddress> addresses = new ArrayList<ServerAddress>();
		List<MongoCredential> credential = new ArrayList<MongoCredential>();

		String[] ips = hosts.split(",");
		String[] port = ports.split(",");

		// Hosts and ports are paired by index, so both comma lists must have the same count;
		// otherwise init stops without creating a client.
		if (ips.length != port.length) {
			return;
		}

		MongoCredential mc = null;
		ServerAddress serverAddress = null;
		String mongdb_name = SystemMessage.getString("mongdb_name");
		String mongdb_password = SystemMessage.getString("mongdb_password");
		String mongdb_db = SystemMessage.getString("mongdb_db");
		for (int i = 0; i < ips.length; i++) {
			// The same credential is added once per server address, giving one list entry per
			// host.
			mc = MongoCredential.createCredential(mongdb_name, mongdb_db,
					mongdb_password.toCharArray());
			try {
				serverAddress = new ServerAddress(ips[i],
						Integer.parseInt(port[i]));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			addresses.add(serverAddress);
			credential.add(mc);
		}
		mongo = new MongoClient(addresses, credential);
	}

}
