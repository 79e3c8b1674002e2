/*
 * Thin wrapper over the legacy MongoDB DB handle. One lazily created instance takes its DB from
 * MongoConnection once, and each method runs a single driver call on the named collection.
 * Queries, updates and documents are DBObjects built by callers, and driver exceptions are not
 * caught here.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.sms.util.MongoConnection;

import com.mongodb.DB;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.List;

/**
 * MongoDB 集合操作（sms_socket_arrive、sms_socket_arrive_again、sms_socket_reply 等），
 * 连接取自 MongoConnection。
 */
public class MongoDBHandler {

    private static MongoDBHandler instance;

    private DB db;

    private MongoDBHandler() {
        db = MongoConnection.getDB();
    }

    /**
     * Synchronized so that two threads calling it for the first time cannot create two instances.
     */
    public static synchronized MongoDBHandler getInstance() {
        if (instance == null) {
            instance = new MongoDBHandler();
        }
        return instance;
    }

    public List<DBObject> find(String collection, DBObject query, int limit) throws Exception {
        // try-with-resources closes the cursor after toArray has loaded up to limit documents into
        // memory. As in the driver, a limit of 0 means no limit.
        try (DBCursor cursor = db.getCollection(collection).find(query).limit(limit)) {
            return cursor.toArray();
        }
    }

    public DBObject findOne(String collection, DBObject query) {
        return db.getCollection(collection).findOne(query);
    }

    public DBObject findOneSort(String collection, DBObject query, DBObject projection, DBObject sort) throws Exception {
        // Returns the first matching document in sort order, holding only the projected fields, or
        // null.
        return db.getCollection(collection).findOne(query, projection, sort);
    }

    public void delete(String collection, DBObject query) {
        // Removes every document that matches query.
        db.getCollection(collection).remove(query);
    }

    /**
     * The update document comes first, then the query.
     */
    public void update(String collection, DBObject update, DBObject query) {
        // Legacy update without upsert or multi: only the first matching document changes, and an
        // update document without $ operators replaces it whole.
        db.getCollection(collection).update(query, update);
    }

    public void insert(String collection, DBObject doc) {
        db.getCollection(collection).insert(doc);
    }

    public void insertBatch(String collection, List<DBObject> docs) throws Exception {
        db.getCollection(collection).insert(docs);
    }
}
