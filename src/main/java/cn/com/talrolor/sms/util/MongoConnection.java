/*
 * Creates one shared MongoClient on first use and returns the database named by dbName from it.
 * getDB is synchronized, so concurrent first calls build a single client; init reads host, port,
 * pool sizes and optional credentials from SystemMessage.
 */
package cn.com.talrolor.sms.util;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

public class MongoConnection {

    private static MongoClient mongo = null;

    /**
     * Read once when the class loads; later changes to the setting are not seen.
     */
    private static String dbName = SystemMessage.getString("dbName");

    private MongoConnection() {

    }

    public static synchronized DB getDB() {
        if (mongo == null) {
            // If the client constructor throws, init only prints the error and mongo stays null,
            // so the next getDB call runs init again.
            init();
        }

        return mongo.getDB(dbName);
    }

    private static void init() {
        String host = SystemMessage.getString("mongdb_host");
        // Port and pool sizes are parsed before the try, so a non-numeric value throws
        // NumberFormatException out of getDB.
        int port = new Integer(SystemMessage.getString("mongdb_port"));
        String mongdb_username = SystemMessage.getString("mongdb_username","");
        String mongdb_password = SystemMessage.getString("mongdb_password","");
        // Defaults: at most 5000 and at least 100 connections per host.
        Integer mongdb_maxTotal = Integer.valueOf(SystemMessage.getString("mongdb_maxTotal","5000"));
        Integer mongdb_minTotal = Integer.valueOf(SystemMessage.getString("mongdb_minTotal","100"));
        try {
            MongoClientOptions.Builder build = new MongoClientOptions.Builder();
            build.maxWaitTime(30000);//设置从线程池中获取connection时的最长等待时间,30s
            build.connectionsPerHost(mongdb_maxTotal);//线程池中允许的最大连接数
            build.minConnectionsPerHost(mongdb_minTotal);//线程池中保持的最小连接数
            build.threadsAllowedToBlockForConnectionMultiplier(5);//可以申请的最大线程数据。threadsAllowedToBlockForConnectionMultiplier*connectionsPerHost
            ServerAddress serverAddress = new ServerAddress(host , port);
            List<ServerAddress> seeds = new ArrayList<ServerAddress>();
            seeds.add(serverAddress);
            //set连接的用户名与密码
            if(mongdb_username!=null && mongdb_password!=null && !"".equals(mongdb_username) && !"".equals(mongdb_password)){
                MongoCredential credentials = MongoCredential.createScramSha1Credential(mongdb_username, "admin", mongdb_password.toCharArray());
                List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
                credentialsList.add(credentials);
                mongo = new MongoClient(seeds, credentials, build.build());
            }else{
                mongo = new MongoClient(serverAddress, build.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
