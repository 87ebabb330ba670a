/*
 * Keeps a local SQLite store of users, chats and chat messages, converting between JSONObject
 * records and table rows. The constructor opens the database file and creates the three tables, so
 * every later method works on the shared db handle and returns an empty or false result when that
 * handle is null. Chat rows are scoped to an owner taken from the login manager's phone number,
 * while messages are linked to chats through their chatId. Inserting a message also refreshes its
 * chat's description, update time and unread count. Reads pick cursor columns by position, so the
 * CREATE TABLE column order and every read must change together.
 */
package com.belbelor.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.belbelor.flowerkindergarten.MyApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager {
    
    /**
     * Not final, so anything that changes it before an instance is built would change which file
     * that instance opens.
     */
    private static String DB_VERSION = "1.0";

    /**
     * With DB_VERSION "1.0" the file is TordaRa_1.0.db. Changing the version opens a new empty
     * file. CREATE TABLE IF NOT EXISTS never alters the columns of an existing table.
     */
    private String dbFile = String.format("TordaRa_%s.db", DB_VERSION);
    /**
     * Held only so that createDatabaseTable can open the database file.
     */
    private Context mContext = null;
    /**
     * Set once in the constructor and shared by every method. It stays null only if the open call
     * returns null, which turns each public method into a no-op.
     */
    private SQLiteDatabase db = null;

    /**
     * Opens the database and ensures the tables exist before the instance is returned, so callers
     * never need a separate init call.
     */
    public DatabaseManager(Context context) {
        mContext = context;
        createDatabaseTable();
    }

    /**
     * Runs the three CREATE statements in one transaction. If any of them throws,
     * setTransactionSuccessful is skipped and endTransaction rolls all of them back, leaving no
     * partial schema.
     */
    private void createDatabaseTable() {
        db = mContext.openOrCreateDatabase(dbFile, Context.MODE_PRIVATE, null);
        if (db == null) {
            return;
        }
        db.beginTransaction();
        try {
        	//////////////////////////////////////////////////////////////////////////////////////
        	// User 表
            String strUserTable = "CREATE TABLE IF NOT EXISTS 'User' ('id' INTEGER PRIMARY KEY NOT NULL , 'username' TEXT, 'password' TEXT, 'remark' TEXT, 'email' TEXT, 'phone' TEXT, 'score' NUMERIC, 'image' TEXT, 'description' TEXT, 'isDefault' INTEGER, 'status' INTEGER, 'external' TEXT)";
            db.execSQL(strUserTable);
            
        	//////////////////////////////////////////////////////////////////////////////////////
            // Message 表
            String strMessageTable = "CREATE TABLE IF NOT EXISTS  'Message' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'chatId' INTEGER, 'messageId' LONG, 'JPushMsgID' TEXT, 'image' TEXT, 'fromId' INTEGER, 'userFrom' TEXT, 'toId' INTEGER, 'userTo' TEXT, 'content' TEXT, 'filePath' TEXT, 'duration' NUMERIC, 'time' DATETIME DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime')), 'messageType' INTEGER, 'mediaType' INTEGER, status INTEGER, isRead INTEGER, 'external' TEXT)";
            db.execSQL(strMessageTable);
            
        	//////////////////////////////////////////////////////////////////////////////////////
            // Chat 表
            String strChatTable = "CREATE TABLE IF NOT EXISTS  'Chat' ('id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 'ownerId' LONG, 'title' TEXT, 'description' TEXT, 'thumbnail' TEXT, 'fromType' TEXT, 'fromId' INTEGER, 'fromName' TEXT, 'toType' TEXT, 'toId' INTEGER, 'toName' TEXT, 'updateTime' DATETIME DEFAULT (datetime(CURRENT_TIMESTAMP,'localtime')), newMessageCount INTEGER, 'external' TEXT)";
            db.execSQL(strChatTable);
            
            db.setTransactionSuccessful();
        }
        catch (SQLException ex) {
        }

        db.endTransaction();
    }

	//////////////////////////////////////////////////////////////////////////////////////
	// Chat 表

    /*
     * 添加群组
     */
    public boolean insertChat(JSONObject chatObj) {
        if (db == null) {
            return false;
        }

        db.beginTransaction();
        try {
            String strSql = "INSERT INTO Chat (ownerId, title, description, thumbnail, fromType, fromId, fromName, toType, toId, toName, newMessageCount, external) VALUES (" + MyApplication.mLoginManager.getUserPhoneNumber() + ", ?, ?, ?, ?, " + chatObj.getInt("fromId") + ", ?, ?, " + chatObj.getInt("toId") + ", ?, 0, '')";
            db.execSQL(strSql, new Object[] { chatObj.getString("title"), chatObj.getString("description"), chatObj.getString("thumbnail"), chatObj.getString("fromType"), chatObj.getString("fromName"), chatObj.getString("toType"), chatObj.getString("toName") });

            db.setTransactionSuccessful();
        } catch (JSONException e) {
			e.printStackTrace();
		}
        catch (SQLException ex) {
			ex.printStackTrace();
        }

        db.endTransaction();

        return true;
    }
    
    /*
     * 删除群组
     */
    public boolean deleteChat(int chatId) {
        if (db == null) {
            return false;
        }

        db.beginTransaction();
        try {
            String strSql = "DELETE FROM Chat" + (chatId > 0 ? (" WHERE id = " + chatId) : "");
            db.execSQL(strSql);

            strSql = "DELETE FROM Message" + (chatId > 0 ? (" WHERE chatId = " + chatId) : "");
            db.execSQL(strSql);
            
            db.setTransactionSuccessful();
        }
        catch (SQLException ex) {
			ex.printStackTrace();
        }

        db.endTransaction();

        return true;
    }
    
    /*
     * 某个群组的消息全部设为已读
     */
    public boolean setChatMessageRead(int chatId, int messageId) {
        if (db == null) {
            return false;
        }

        db.beginTransaction();
        try {
        	String strSql = "UPDATE Chat SET newMessageCount = 0 WHERE id = " + chatId;
            db.execSQL(strSql);
            
            if (messageId > 0) {
                strSql = "UPDATE Message SET isRead = 1 WHERE id = " + messageId;
            }
            else {
                strSql = "UPDATE Message SET isRead = 1 WHERE chatId = " + chatId + " AND mediaType != 2";
            }
            db.execSQL(strSql);
            
            db.setTransactionSuccessful();
        }
        catch (SQLException ex) {
			ex.printStackTrace();
        }

        db.endTransaction();

        return true;
    }
    
    /*
     * 获取新消息数
     */
    public int getNewMessageCount(int chatId) {
        int nCount = 0;
        if (db == null) {
            return nCount;
        }
        
        String strSql = "SELECT SUM(newMessageCount) AS count FROM Chat WHERE ownerId = " + MyApplication.mLoginManager.getUserPhoneNumber();
        if (chatId > 0) {
            strSql += " AND id = " + chatId;
        }

        Cursor cursor = db.rawQuery(strSql, null);
        if (cursor == null) {
            return nCount;
        }

        if (cursor.moveToNext()) {
            nCount = cursor.getInt(0);
        }
        
        cursor.close();

        return nCount; 
    }
    
    /*
     * 获取未读消息数
     */
    public int getUnreadedMessageCount(int chatId) {
        int nCount = 0;
        if (db == null) {
            return nCount;
        }
        
        String strSql = "SELECT COUNT(id) AS count FROM Message WHERE chatId = " + chatId + " AND isRead = 0";

        Cursor cursor = db.rawQuery(strSql, null);
        if (cursor == null) {
            return nCount;
        }

        if (cursor.moveToNext()) {
            nCount = cursor.getInt(0);
        }
        
        cursor.close();

        return nCount; 
    }
    
    /*
     * 获取Chat数组
     */
    public JSONArray getChatArray() {
        JSONArray chatArray = new JSONArray();

        if (db == null)
            return chatArray;
        
        String strSql = "SELECT * FROM Chat WHERE ownerId = " + MyApplication.mLoginManager.getUserPhoneNumber() + " ORDER BY updateTime DESC";

        Cursor cursor = db.rawQuery(strSql, null);
        if (cursor == null) {
            return chatArray;
        }

        while (cursor.moveToNext()) {
        	try {
        		JSONObject chatObj = new JSONObject();
        		
        		chatObj.put("id", cursor.getInt(0));
        		chatObj.put("title", cursor.getString(2));
        		chatObj.put("description", cursor.getString(3));
        		chatObj.put("thumbnail", cursor.getString(4));
        		chatObj.put("fromType", cursor.getString(5));
        		chatObj.put("fromId", cursor.getInt(6));
        		chatObj.put("fromName", cursor.getString(7));
        		chatObj.put("toType", cursor.getString(8));
        		chatObj.put("toId", cursor.getInt(9));
        		chatObj.put("toName", cursor.getString(10));
        		chatObj.put("updateTime", cursor.getString(11));
        		chatObj.put("newMessageCount", cursor.getInt(12));
        		chatObj.put("external", cursor.getString(13));
        		
        		chatArray.put(chatObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        cursor.close();

        return chatArray;
    }

    /*
     * 查找某个群组
     */
    public JSONObject findChat(int fromId, int toId) {
        JSONObject chatObj = null;

        if (db == null)
            return chatObj;
        
        String strSql = "SELECT * FROM Chat WHERE ownerId = " + MyApplication.mLoginManager.getUserPhoneNumber() + " AND ((fromId = " + fromId + " and toId = " + toId + ") or (fromId = " + toId + " and toId = " + fromId + "))";

        Cursor cursor = db.rawQuery(strSql, null);
        if (cursor == null) {
            return chatObj;
        }

        if (cursor.moveToNext()) {
        	try {
        		chatObj = new JSONObject();
        		
        		chatObj.put("id", cursor.getInt(0));
        		chatObj.put("title", cursor.getString(2));
        		chatObj.put("description", cursor.getString(3));
        		chatObj.put("thumbnail", cursor.getString(4));
        		chatObj.put("fromType", cursor.getString(5));
        		chatObj.put("fromId", cursor.getInt(6));
        		chatObj.put("fromName", cursor.getString(7));
        		chatObj.put("toType", cursor.getString(8));
        		chatObj.put("toId", cursor.getInt(9));
        		chatObj.put("toName", cursor.getString(10));
        		chatObj.put("updateTime", cursor.getString(11));
        		chatObj.put("newMessageCount", cursor.getInt(12));
        		chatObj.put("external", cursor.getString(13));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        cursor.close();

        return chatObj;
    }
    
	//////////////////////////////////////////////////////////////////////////////////////
	// Message 表

    /*
     * 添加消息记录
     */
    public boolean insertMessage(JSONObject msg) {
        if (db == null) {
            return false;
        }

        db.beginTransaction();
        try {
            String strSql = "INSERT INTO Message (messageId, JPushMsgID, fromId, userFrom, toId, userTo, chatId, image, content, filePath, duration, time, messageType, mediaType, status, isRead, external) VALUES (" + msg.getLong("messageId") + ", ?, " + msg.getInt("fromId") + ", ?, " + msg.getInt("toId") + ", ?, " + msg.getInt("chatId") + ", ?, ?, ?, " + msg.getInt("duration") + ", ?, " + msg.getInt("messageType") + ", " + msg.getInt("mediaType") + ", " + msg.getInt("status") + ", " + (msg.has("isRead") ? msg.getInt("isRead") : 0) + ", ?)";
            db.execSQL(strSql, new Object[] { msg.getString("JPushMsgID"), msg.getString("userFrom"), msg.getString("userTo"), msg.getString("image"), msg.getString("content"), msg.getString("filePath"), msg.getString("time"), msg.getString("external") });

            // A chatId of 0 or below stores the message without touching any Chat row.
            if (msg.getInt("chatId") > 0)
            {
            	String description = msg.getString("content");
                // Media messages replace the chat preview text. mediaType 1 gives an image phrase
                // and 2 a voice phrase, with messageType 1 worded as sent by the user and any
                // other value as received. Other media types keep the message content.
                if (msg.getInt("mediaType") == 1)
                {
                    if (msg.getInt("messageType") == 1) {
                        description = "我发了一张图片";
                	}
                	else
                	{
                        description = "发来一张图片";
                	}
                }
                else if (msg.getInt("mediaType") == 2)
                {
                    if (msg.getInt("messageType") == 1) {
                        description = "我发了一段语音";
                	}
                	else
                	{
                        description = "发来一段语音";
                	}
                }

                // The unread count is computed while this SQL string is built, before the update
                // runs. For example, 2 unread rows plus a new unread message set newMessageCount
                // to 3, while a new message with isRead 1 leaves it at 2.
                strSql = "UPDATE Chat set updateTime = ?, description = ?, newMessageCount = " + getUnreadedMessageCount(msg.getInt("chatId")) + " WHERE id = " + msg.getInt("chatId");
                db.execSQL(strSql, new Object[] { msg.getString("time"), description });
            }
            
            db.setTransactionSuccessful();
        } catch (JSONException e) {
			e.printStackTrace();
		}
        catch (SQLException ex) {
			ex.printStackTrace();
        }

        db.endTransaction();

        return true;
    }

    /*
     * 删除某条消息
     */
    public boolean deleteMessage(long messageId, String JPushMsgID) {
        if (db == null) {
            return false;
        }

        db.beginTransaction();
        try {
            String strSql = "DELETE FROM Message WHERE ";
            Object[] bindArgs = new Object[0];
            if (messageId > 0) {
                strSql = String.format("%s messageId = %d", strSql, messageId);
            }
            else if (JPushMsgID.length() > 0) {
                strSql = String.format("%s JPushMsgID = ?", strSql);
                bindArgs = new Object[] { JPushMsgID };
            }
            
            db.execSQL(strSql, bindArgs);
            
            db.setTransactionSuccessful();
        }
        catch (SQLException ex) {
			ex.printStackTrace();
        }

        db.endTransaction();

        return true;
    }

    /*
     * 更新消息状态
     */
    public boolean updateMessageStatus(String filePath, String JPushMsgID, int status, int isRead, long messageId, String external) {
        if (db == null) {
            return false;
        }

        db.beginTransaction();
        try {
            String strSql = "UPDATE Message SET filePath = ?, JPushMsgID = ?, status = " + status + ", isRead = " + isRead + ", external = ? WHERE messageId = " + messageId;
            db.execSQL(strSql, new Object[] { String.valueOf(filePath), String.valueOf(JPushMsgID), String.valueOf(external) });

            db.setTransactionSuccessful();
        }
        catch (SQLException ex) {
			ex.printStackTrace();
        }

        db.endTransaction();

        return true;
    }
    
    /*
     * 获取消息数组
     */
    public JSONArray getMessageArray(int chatId, int messageType /*发送 接收*/, int mediaType /*语音 图片*/, int endId, int pageSize) {
        JSONArray msgArray = new JSONArray();

        if (db == null)
            return msgArray;
        
        String strSql = "SELECT * FROM Message WHERE chatId = " + chatId;
        if (endId > 0) {
            strSql += " and id < " + endId;
        }
        if (messageType >= 0) {
            strSql += " and messageType = " + messageType;
        }
        if (mediaType >= 0) {
            strSql += " and mediaType = " + mediaType;
        }
        strSql += " ORDER BY id DESC LIMIT " + pageSize;

        Cursor cursor = db.rawQuery(strSql, null);
        if (cursor == null) {
            return msgArray;
        }

        while (cursor.moveToNext()) {
        	try {
    			JSONObject msg = new JSONObject();

    			msg.put("id", cursor.getInt(0));
    			msg.put("chatId", cursor.getInt(1));
    			msg.put("messageId", cursor.getLong(2));
    			msg.put("JPushMsgID", cursor.getString(3));
    			msg.put("image", cursor.getString(4));
    			msg.put("fromId", cursor.getInt(5));
    			msg.put("userFrom", cursor.getString(6));
    			msg.put("toId", cursor.getInt(7));
    			msg.put("userTo", cursor.getString(8));
    			msg.put("content", cursor.getString(9));
    			msg.put("filePath", cursor.getString(10));
    			msg.put("duration", cursor.getInt(11));
    			msg.put("time", cursor.getString(12));
    			msg.put("messageType", cursor.getInt(13));
    			msg.put("mediaType", cursor.getInt(14));
    			msg.put("status", cursor.getInt(15));
    			msg.put("isRead", cursor.getInt(16));
    			msg.put("external", cursor.getString(17));
    			
    			msgArray.put(msg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        cursor.close();

        // Rebuilds the array in ascending id order, because the query returned the rows newest
        // first.
        JSONArray newMsgArray = new JSONArray();
        
        for (int i = msgArray.length() - 1; i >= 0; i--) {
			try {
				JSONObject msgObj = msgArray.getJSONObject(i);
				newMsgArray.put(msgObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        return newMsgArray;
    }
    
    /*
     * 获取最后一条消息
     */
    public JSONObject findLastMessage(int chatId) {
    	if (db == null)
    		return null;

    	String strSql = "SELECT * FROM Message WHERE chatId = " + chatId + " ORDER BY id DESC" + " LIMIT 1";
        
    	Cursor cursor = db.rawQuery(strSql, null);
        if (cursor == null) {
            return null;
        }

        JSONObject object = null;
        
        if (cursor.moveToNext()) {
        	try {
        		object = new JSONObject();
        		object.put("id", cursor.getInt(0));
        		object.put("chatId", cursor.getInt(1));
        		object.put("messageId", cursor.getLong(2));
        		object.put("JPushMsgID", cursor.getString(3));
        		object.put("image", cursor.getString(4));
        		object.put("fromId", cursor.getInt(5));
        		object.put("userFrom", cursor.getString(6));
        		object.put("toId", cursor.getInt(7));
        		object.put("userTo", cursor.getString(8));
        		object.put("content", cursor.getString(9));
        		object.put("filePath", cursor.getString(10));
        		object.put("duration", cursor.getInt(11));
        		object.put("time", cursor.getString(12));
        		object.put("messageType", cursor.getInt(13));
        		object.put("mediaType", cursor.getInt(14));
        		object.put("status", cursor.getInt(15));
        		object.put("isRead", cursor.getInt(16));
        		object.put("external", cursor.getString(17));
        		
        		cursor.close();
        		return object;
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        cursor.close();

    	return null;
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    // User表操作

    /*
     * 添加或修改用户
     */
    public boolean addOrChangeUser(JSONObject userInfo) {
        if (db == null) {
            return false;
        }

        db.beginTransaction();
        try {
        	String strSql = "INSERT OR REPLACE INTO User (id, username, password, remark, email, phone, score, image, description, isDefault, status, external) VALUES (" + 
        					userInfo.getInt("id") + ", ?, ?, ?, ?, ?, " +
                            userInfo.getDouble("score") + ", ?, ?, " +
        					userInfo.getInt("isDefault") + ", " + 
        					userInfo.getInt("status") + ", ?)";
            
            db.execSQL(strSql, new Object[] {
            				userInfo.getString("username"),
            				userInfo.getString("password"),
            				userInfo.getString("name"),
            				userInfo.getString("email"),
            				userInfo.getString("phone"),
            				userInfo.getString("image"),
            				userInfo.getString("description"),
            				userInfo.getString("external") });

            // Clears isDefault on every other user in the same transaction. As long as writes go
            // through here, at most one row keeps isDefault set to 1.
            if (userInfo.getInt("isDefault") == 1)
            {
            	strSql = "UPDATE User SET isDefault = 0 WHERE id != " + userInfo.getInt("id");
            	
            	db.execSQL(strSql);
            }
            
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (SQLException ex) {
			ex.printStackTrace();
        }

        db.endTransaction();

        return true;
    }

    /*
     * 根据用户ID查找用户信息
     */
    public JSONObject getUserInfo(int userId) {
    	JSONObject userInfo = new JSONObject();

        if (db == null)
            return userInfo;
        
        String strSql = "SELECT * FROM User WHERE id = " + userId + " LIMIT 1";

        Cursor cursor = db.rawQuery(strSql, null);
        if (cursor == null) {
            return userInfo;
        }

        if (cursor.moveToNext()) {
        	try {
                userInfo.put("id", cursor.getInt(0));
                userInfo.put("username", cursor.getString(1));
                userInfo.put("password", cursor.getString(2));
                userInfo.put("name", cursor.getString(3));
                userInfo.put("email", cursor.getString(4));
                userInfo.put("phone", cursor.getString(5));
                userInfo.put("score", cursor.getInt(6));
                userInfo.put("image", cursor.getString(7));
                userInfo.put("description", cursor.getString(8));
                userInfo.put("isDefault", cursor.getInt(9));
                userInfo.put("status", cursor.getInt(10));
                userInfo.put("external", cursor.getString(11));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        cursor.close();

        return userInfo;
    }

    /*
     * 获取缺省用户
     */
    public JSONObject getDefaultUserInfo() {
    	JSONObject userInfo = new JSONObject();

        if (db == null)
            return userInfo;
        
    	String strSql = "SELECT * FROM User WHERE isDefault = 1 LIMIT 1";

        Cursor cursor = db.rawQuery(strSql, null);
        if (cursor == null) {
            return userInfo;
        }

        if (cursor.moveToNext()) {
        	try {
                userInfo.put("id", cursor.getInt(0));
                userInfo.put("username", cursor.getString(1));
                userInfo.put("password", cursor.getString(2));
                userInfo.put("name", cursor.getString(3));
                userInfo.put("email", cursor.getString(4));
                userInfo.put("phone", cursor.getString(5));
                userInfo.put("score", cursor.getInt(6));
                userInfo.put("image", cursor.getString(7));
                userInfo.put("description", cursor.getString(8));
                userInfo.put("isDefault", cursor.getInt(9));
                userInfo.put("status", cursor.getInt(10));
                userInfo.put("external", cursor.getString(11));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        cursor.close();

        return userInfo;
    }
}
