/*
 * Reads and writes one chat SQLite table, picked by a numeric type given to the constructor,
 * holding inbox, member, message or read-status data. Bulk loaders empty the table and refill it
 * from lists of threads. Single-row methods update by key and, where needed, fall back to an
 * insert. Question messages keep their answer state in step through follow-up SQL that sets
 * isanswer to 'Y' on rows sharing a conversation and question key. Several raw queries name
 * chatmessage, chatmessagesend or read_status directly, so those statements target those tables
 * whatever type the instance was built with.
 */
package app.chat.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import app.addressbook.ui.CursorHelper;

import java.util.ArrayList;

import app.model.ContactItem;
import app.model.Member;
import app.model.Conversation;
import app.model.TreeEvent;
import app.model.Conversation2;

/**
 * The table name comes from tableNameFor at construction, and nothing here checks that a method
 * suits that table, so callers must build the instance with the type whose table matches the
 * methods they call.
 */
public class ChatTable2 extends ChatTable {

  public ChatTable2(int type) {
    super(tableNameFor(type));
  }

  // maps the table type to the name of the table it works on
  private static String tableNameFor(int type) {
    switch (type) {
      case 1:
        return "chatinboxunreadcount";
      case 2:
        return "chatmembers";
      case 3:
        return "chatmessage";
      case 4:
        return "chatmessagesend";
      case 5:
        return "push_state";
      case 6:
        return "read_status";
      // Any type outside 1 to 6, including 0 or negative values, falls back to the chatinbox
      // table.
      default:
        return "chatinbox";
    }
  }

  /**
   * Replaces the whole table with every message of every given thread, flattened in list order,
   * and returns the bulk insert count. The table is emptied before rows are built, so an empty
   * list leaves it empty and returns 0. The hasQuestions flag records whether any message carries
   * a question that is not yet answered, and that flag decides whether the answer update below
   * runs.
   */
  public int insertMessages(ArrayList<Conversation2> threads) {
    // delete old messages;
    delete2(null, null);
    ArrayList<ContentValues> processedValues = new ArrayList<ContentValues>();
    ContentValues row;
    boolean hasQuestions = false;
    Conversation2 thread;
    for(int i=0, size=threads.size(); i<size; i++) {
      thread = threads.get(i);
      ArrayList<Conversation> messages = thread.messages;
      for(int j=0, subSize=messages.size(); j<subSize; j++) {
        Conversation message = messages.get(j);
        row = new ContentValues();
        row.put("conversationid", message.conversationId);
        row.put("fromuser", message.fromUser);
        row.put("fromusername", message.fromUserName);
        row.put("groupname", message.groupName);
        row.put("sentdate", message.sentDate);
        row.put("systemmessagetype", message.systemMessageType);
        row.put("text", message.text);
        row.put("canchat", message.canChat);
        row.put("isread", message.isRead);
        row.put("messageid", message.messageId);
        row.put("messagetype", message.sharingType);
        row.put("url", message.url);
        row.put("imageurl", message.imageUrl);
        row.put("roomtype", message.roomType);
        row.put("description", message.description);
        row.put("filename", message.imageTitle);
        // questions
        TreeEvent question = message.questions;
        // Messages without a question leave questionstring, isanswer and questionkey out of the
        // row, so those columns get whatever the table defines for missing values.
        if(question != null) {
          row.put("questionstring", question.toJsonString());
          row.put("isanswer", question.answerFlag);
          row.put("questionkey", question.getKey());
          if(!question.isAnswered()) {
            hasQuestions = true;
          }
        }
        // add to list
        processedValues.add(row);
      }
    }
    int numInserted = 0;
    if(processedValues.size() > 0) {
      ContentValues[] rowArray = processedValues.toArray(
          new ContentValues[processedValues.size()]);
      numInserted = bulkInsert(rowArray);
      // if there are unanswered questions, mark those already answered in their conversation
      if (hasQuestions && numInserted > 0) {
        // Any question row not yet 'Y' becomes 'Y' when another row in the same conversation with
        // the same questionkey already reads 'Y'. For example, if conversation c1 holds two rows
        // with key q7, one 'Y' and one null, the null one becomes 'Y'.
        String updateSql = "update chatmessage set isanswer = 'Y' "
            + "where questionstring is not null and questionstring <> '' "
            + "and (isanswer is null or isanswer <> 'Y') "
            + "and exists (select questionkey from chatmessage as b "
            + "where b.conversationid= chatmessage.conversationid "
            + "and b.isanswer = 'Y' and b.questionkey = chatmessage.questionkey)";
        execSql(updateSql);
      }
    }
    return numInserted;
  }

  /**
   * Rewrites the member rows of one conversation: rows with that conversationid are deleted first,
   * then one row per member is bulk inserted with userid and username. Returns the insert count.
   * Returns 0 when the id is null, and then nothing is deleted. Also returns 0 when the member
   * list is empty, but the old rows are still deleted, which leaves the conversation with no
   * members.
   */
  public int replaceChatMembers(Conversation thread) {
    String conversationId = thread.conversationId;
    if(conversationId != null) {
      // preprocess data
      ArrayList<ContentValues> processedValues = new ArrayList<ContentValues>();
      // delete where conversationid = ?
      delete2(
          "conversationid = ?",
          new String[] { conversationId });
      // create data
      ArrayList<Member> members = thread.members;
      if(members.size() > 0) {
        Member member;
        ContentValues row;
        for(int j=0, size=members.size(); j<size; j++) {
          member = members.get(j);
          row = ContentValuesUtil.createValues("conversationid", conversationId);
          row.put("userid", member.userId);
          row.put("username", member.name);
          // add to list
          processedValues.add(row);
        }
        // execute bulk insert
        ContentValues[] rowArray = processedValues.toArray(
            new ContentValues[processedValues.size()]);
        return bulkInsert(rowArray);
      }
    }
    return 0;
  }

  /**
   * Same delete-then-insert steps as replaceChatMembers, but for a Conversation2 whose members
   * come from getMembers().
   */
  public int replaceConversationMembers(Conversation2 thread) {
    String conversationId = thread.conversationId;
    if(conversationId != null) {
      // preprocess data
      ArrayList<ContentValues> processedValues = new ArrayList<ContentValues>();
      // delete where conversationid = ?
      delete2(
          "conversationid = ?",
          new String[] { conversationId });
      // create data
      ArrayList<Member> members = thread.getMembers();
      if(members.size() > 0) {
        Member member;
        ContentValues row;
        for(int j=0, size=members.size(); j<size; j++) {
          member = members.get(j);
          row = ContentValuesUtil.createValues("conversationid", conversationId);
          row.put("userid", member.userId);
          row.put("username", member.name);
          // add to list
          processedValues.add(row);
        }
        // execute bulk insert
        ContentValues[] rowArray = processedValues.toArray(
            new ContentValues[processedValues.size()]);
        return bulkInsert(rowArray);
      }
    }
    return 0;
  }

  /**
   * Writes the inbox row of one conversation. It first tries an update by conversationid and, when
   * no row matches, inserts instead. Returns the updated row count, the insertRow result narrowed
   * to int, or 0 when the conversation id is null, in which case nothing is written.
   */
  public int upsertConversation(Conversation thread, String currentUserId, boolean isActive) {
    String whereClause;
    String[] whereArgs;
    ArrayList<Member> members;
    String groupName = thread.groupName;
    // prepare data
    ContentValues values = new ContentValues();
    values.put("conversationid", thread.conversationId);
    values.put("groupname", groupName);
    members = thread.members;
    values.put("roomname",
        joinUserNames(members, currentUserId));
    // Rooms of up to two members store the other participant's id, and larger groups store null.
    // With an empty or self-only member list the stored id is the empty string that
    // firstOtherUserId returns.
    if(members.size() <= 2) {
      values.put("singleuserid",
          firstOtherUserId(members, currentUserId));
    } else {
      values.putNull("singleuserid");
    }
    values.put("sentdate", thread.sentDate);
    values.put("text", thread.text);
    values.put("canchat", thread.canChat);

    values.put("roomtype", thread.roomType);
    values.put("description", thread.description);

    // isread is forced to false only for inactive conversations. An update for an active one
    // leaves the stored read state as it is, and isread true is added only on the insert path
    // below, so a newly inserted active conversation starts as read.
    if(!isActive) {
      values.put("isread", isActive);
    }
    // systemmessagetype
    values.put("sysmsgtype",
        thread.systemMessageType);
    // update
    whereClause = "conversationid = ?";
    whereArgs = new String[] { thread.conversationId };
    String conversationId = thread.conversationId;
    if(conversationId != null) {
      int rows = updateRows(
          values,
          whereClause,
          whereArgs);
      if(rows > 0) {
        return rows;
      } else {
        // insert
        if(isActive) {
          values.put("isread", isActive);
        }
        long newId = insertRow(values);
        return (int) newId;
      }
    }
    return 0;
  }

  /**
   * Overwrites the message row with the given _id from the message object, clears sendstatus, and
   * returns the number of rows updated. When the message carries a question, the answer update
   * runs only if this row was actually updated.
   */
  public int updateSentMessage(int id, Conversation message,
      String currentUserId) {
    String whereClause;
    // prepare data
    ContentValues values = new ContentValues();
    values.put("conversationid", message.conversationId);

    values.put("fromuser", message.fromUser);
    values.put("fromusername", message.fromUserName);
    values.put("groupname", message.groupName);

    values.put("sentdate", message.sentDate);
    // systemmessagetype
    values.put("systemmessagetype",
        message.systemMessageType);

    values.put("text", message.text);
    values.put("canchat", message.canChat);
    values.put("isread", message.isRead);
    values.putNull("sendstatus");
    values.put("messageid", message.messageId);
    values.put("messagetype", message.sharingType);

    values.put("url", message.url);
    values.put("imageurl", message.imageUrl);
    values.put("roomtype", message.roomType);
    values.put("description", message.description);
    values.put("filename", message.imageTitle);

    // questions
    boolean markAllAnswers = false;
    boolean currentHasAnswer = false;
    TreeEvent question = message.questions;
    if(question != null) {
      values.put("questionstring",
          question.toJsonString());
      values.put("isanswer",
          question.answerFlag);
      values.put("questionkey",
          question.getKey());
      // A null currentUserId counts as the message having been sent by someone else.
      currentHasAnswer = (
          currentUserId != null && currentUserId.equalsIgnoreCase(message.fromUser));
      // Which update runs depends on the sender. If the current user sent it (compared ignoring
      // case) and the question is answered, earlier copies are marked through markAnswersUpTo. If
      // someone else sent it and it is still unanswered, markAnswersFrom marks it when an answered
      // copy exists at or after its sentdate. The other two cases trigger nothing.
      if(currentHasAnswer ? question.isAnswered() : !question.isAnswered()) {
        markAllAnswers = true;
      }
    }
    // update
    whereClause = "_id = ?";
    String[] whereArgs = new String [] { String.valueOf(id) };
    int affected = updateRows(
        values,
        whereClause,
        whereArgs);
    if(markAllAnswers && affected > 0) {
      if(currentHasAnswer) {
        markAnswersUpTo(
            message.conversationId,
            message.sentDate,
            question.getKey());
      } else {
        markAnswersFrom(
            message.conversationId,
            message.sentDate,
            question.getKey());
      }
    }
    return affected;
  }

  /**
   * Sets only the messageid column of the row with the given _id and returns the number of rows
   * changed, which is 0 when no row has that id.
   */
  public int updateMessageId(int id, String messageId) {
    // prepare data
    ContentValues values = ContentValuesUtil.createValues("messageid", messageId);
    String whereClause = "_id = ?";
    String[] whereArgs = new String [] { String.valueOf(id) };
    // update
    int affected = updateRows(
        values,
        whereClause,
        whereArgs);
    return affected;
  }

  /**
   * Sets isread on every row of the conversation through updateRows. A null id returns 0 without
   * touching the database.
   */
  public int updateReadStatus(String conversationId, boolean readStatus) {
    if(conversationId != null) {
      // prepare data
      ContentValues values = new ContentValues();
      values.put("isread", readStatus);
      String whereClause = "conversationid = ?";
      String[] whereArgs = new String [] { conversationId };
      // update
      int affected = updateRows(
          values,
          whereClause,
          whereArgs);
      return affected;
    }
    return 0;
  }

  // marks the question as answered in all messages of the conversation sent up to the given date
  public void markAnswersUpTo(String conversationId, String currentDate, String questionKey) {
    // Values are quoted with DatabaseUtils.sqlEscapeString instead of being bound, and the target
    // is chatmessage. Rows that already read 'Y' are excluded, so only rows that change are
    // written. Example: question q7 answered at sentdate D marks every q7 row in that conversation
    // dated D or earlier.
    String updateSql = new StringBuilder("update chatmessage set isanswer = 'Y' where conversationid=")
        .append(DatabaseUtils.sqlEscapeString(conversationId))
        .append(" and sentdate <= ").append(DatabaseUtils.sqlEscapeString(currentDate))
        .append(" and questionkey = ").append(DatabaseUtils.sqlEscapeString(questionKey))
        .append(" and (isanswer is null or isanswer <> 'Y')")
        .toString();
    execSql(updateSql);
  }

  // marks the question sent at the given date as answered if an answered one follows it
  public void markAnswersFrom(String conversationId, String currentDate, String questionKey) {
    // Only rows dated exactly currentDate are candidates. The exists clause also needs some row of
    // the same conversation and key, dated at or after currentDate, that already reads 'Y'.
    // Example: a q7 row arriving at D is marked if a q7 row dated D or later is 'Y', and left
    // alone otherwise.
    String updateSql = new StringBuilder("update chatmessage set isanswer = 'Y' where conversationid=")
        .append(DatabaseUtils.sqlEscapeString(conversationId))
        .append(" and sentdate = ").append(DatabaseUtils.sqlEscapeString(currentDate))
        .append(" and questionkey = ").append(DatabaseUtils.sqlEscapeString(questionKey))
        .append(" and (isanswer is null or isanswer <> 'Y')")
        .append(" and exists (select questionkey from chatmessage as b where b.conversationid=")
        .append(DatabaseUtils.sqlEscapeString(conversationId))
        .append(" and b.sentdate >= ").append(DatabaseUtils.sqlEscapeString(currentDate))
        .append(" and b.questionkey = ").append(DatabaseUtils.sqlEscapeString(questionKey))
        .append(" and b.isanswer = 'Y')")
        .toString();
    execSql(updateSql);
  }

  /**
   * Finds the oldest chatmessagesend row matching the message's conversation, sender and
   * messageid, passes that row's _id to delete2, and returns its chatmessagekey value. Returns -1
   * when any key field is null, when messageid is empty, or when no row matches. In those cases
   * nothing is deleted.
   */
  public int findChatMessageSendId(Conversation message) {
    int chatMessageSendId = -1;
    if(message.conversationId != null && message.messageId != null &&
        message.messageId.length() != 0 && message.fromUser != null) {
      String sqlChatMessageSendId = new StringBuilder("select _id, chatmessagekey from chatmessagesend where conversationid=")
          .append(DatabaseUtils.sqlEscapeString(message.conversationId))
          .append(" and fromuser=").append(DatabaseUtils.sqlEscapeString(message.fromUser))
          .append(" and messageid=").append(DatabaseUtils.sqlEscapeString(message.messageId))
          .append(" order by sentdate asc limit 1")
          .toString();
      int chatMessageSendKey = -1;
      Cursor rs;
      rs = rawQuery2(sqlChatMessageSendId, null);
      if(rs != null) {
        if(rs.getCount() > 0) {
          rs.moveToFirst();
          // Column 0 is _id. It is held in chatMessageSendKey and used for the delete. Column 1 is
          // chatmessagekey, and it becomes the return value.
          chatMessageSendKey = rs.getInt(0);
          chatMessageSendId = rs.getInt(1);
        }
        rs.close();
      }
      if(chatMessageSendKey > -1) {
        delete2(
            "_id = ?",
            new String[] { String.valueOf(chatMessageSendKey) });
      }
    }
    return chatMessageSendId;
  }

  /**
   * Inserts one message row built the same way as in updateSentMessage, but without the sendstatus
   * column, and returns what insertRow gives back. The answer update runs only when that value is
   * positive, with the same sender-based choice between markAnswersUpTo and markAnswersFrom.
   */
  public int insertMessage(Conversation message, String currentUserId) {
    ContentValues values = new ContentValues();
    values.put("conversationid", message.conversationId);

    values.put("fromuser", message.fromUser);
    values.put("fromusername", message.fromUserName);
    values.put("groupname", message.groupName);

    values.put("sentdate", message.sentDate);
    // systemmessagetype
    values.put("systemmessagetype",
        message.systemMessageType);

    values.put("text", message.text);
    values.put("canchat", message.canChat);
    values.put("isread", message.isRead);
    values.put("messageid", message.messageId);
    values.put("messagetype", message.sharingType);

    values.put("url", message.url);
    values.put("imageurl", message.imageUrl);
    values.put("roomtype", message.roomType);
    values.put("description", message.description);
    values.put("filename", message.imageTitle);
    // questions
    boolean markAllAnswers = false;
    boolean currentHasAnswer = false;
    TreeEvent question = message.questions;
    if(question != null) {
      values.put("questionstring",
          question.toJsonString());
      values.put("isanswer",
          question.answerFlag);
      values.put("questionkey",
          question.getKey());
      currentHasAnswer = (
          currentUserId != null && currentUserId.equalsIgnoreCase(message.fromUser));
      if(currentHasAnswer ? question.isAnswered() : !question.isAnswered()) {
        markAllAnswers = true;
      }
    }

    int rowId = insertRow(values);
    if(markAllAnswers && rowId > 0) {
      if(currentHasAnswer) {
        markAnswersUpTo(
            message.conversationId,
            message.sentDate,
            question.getKey());
      } else {
        markAnswersFrom(
            message.conversationId,
            message.sentDate,
            question.getKey());
      }
    }
    return rowId;
  }

  /**
   * Returns the _id of a chatmessage row matching conversation, sender and messageid. Returns -1
   * when a field is missing, when messageid is empty, or when nothing matches. Values are bound as
   * selection arguments and no order is given, so when there are duplicates any one matching row
   * may come back.
   */
  public int findMessageId(Conversation message) {
    int messageId = -1;
    if(message.conversationId != null && message.messageId != null &&
        message.messageId.length() != 0 && message.fromUser != null) {
      String selection = "select _id from chatmessage where "
          + "conversationid=? and "
          + "fromuser=? and "
          + "messageid is not null and "
          + "messageid=? "
          + "limit 1";
      String[] selectionArgs = new String[] {
          message.conversationId,
          message.fromUser,
          message.messageId
      };
      Cursor rs = rawQuery2(selection, selectionArgs);
      if(rs != null) {
        if(rs.getCount() > 0) {
          rs.moveToFirst();
          messageId = rs.getInt(rs.getColumnIndexOrThrow("_id"));
        }
        rs.close();
      }
    }
    return messageId;
  }

  /**
   * Builds a comma-separated list of member names. It leaves out only the first member whose
   * userId equals currentUserId ignoring case, and later matches are kept. Example: ids me, u2, u3
   * with names Me, Ann, Bob and currentUserId ME give Ann,Bob. A null name is appended as the text
   * null, and an empty list gives the empty string.
   */
  public String joinUserNames(ArrayList<Member> members, String currentUserId) {
    if(members.size() > 0) {
      StringBuilder sbNames = new StringBuilder();
      boolean isCurrentUserFirstElement = true;
      boolean hasNames = false;
      Member next;
      for(Member member : members) {
        next = member;
        if(isCurrentUserFirstElement) {
          if(next.userId.equalsIgnoreCase(currentUserId)) {
            isCurrentUserFirstElement = false;
            continue;
          } else {
            // hasNames puts the comma before every name except the first one written, so skipping
            // the current user never leaves a leading comma.
            if(hasNames) {
              sbNames.append(',');
            } else {
              hasNames = true;
            }
            sbNames.append(next.name);
          }
        } else {
          if(hasNames) {
            sbNames.append(',');
          } else {
            hasNames = true;
          }
          sbNames.append(next.name);
        }
      }
      return sbNames.toString();
    }
    return "";
  }

  /**
   * Returns the greatest sentdate stored for the conversation in chatmessage, by the column's sort
   * order. Returns null when the id is null or the conversation has no messages.
   */
  public String getLatestSentDate(String conversationId) {
    if(conversationId != null) {
      String selection = "select sentdate from chatmessage where conversationid=? "
          + "order by sentdate desc "
          + "limit 1";
      String[] selectionArgs = new String[] { conversationId };
      Cursor rs = rawQuery2(selection, selectionArgs);
      String sentDate = null;
      if(rs != null) {
        if(rs.getCount() > 0) {
          sentDate = CursorHelper.getStringColumn(
              rs, "sentdate");
        }
        rs.close();
      }
      return sentDate;
    }
    return null;
  }

  /**
   * Returns the userId of the first member in list order whose id is non-null and differs from
   * currentUserId ignoring case. Returns the empty string, not null, when there is none. Example:
   * ids null, ME and u5 with currentUserId me give u5.
   */
  public String firstOtherUserId(
      ArrayList<Member> members, String currentUserId) {
    String strFirstUserId = "";
    if(members.size() > 0) {
      Member member;
      for(int i=0, size=members.size(); i<size; i++) {
        member = members.get(i);
        if(member.userId != null && !member.userId.equalsIgnoreCase(currentUserId)) {
          strFirstUserId = member.userId;
          break;
        }
      }
    }
    return strFirstUserId;
  }

  /**
   * Reads every row matching the selection string key, with no arguments bound, into ContactItem
   * objects. Rows are ordered by isread ascending, so null and 0 come before 1, and newest first
   * within each group. canchat and isread count as true only when their text is 1. Returns an
   * empty list when nothing matches or the cursor is null.
   */
  public ArrayList<ContactItem> loadConversations(String key) {
    ArrayList<ContactItem> threads = new ArrayList<ContactItem>();
    Cursor rs = query2(
        null,
        key,
        null,
        "isread asc, sentdate desc");
    if(rs != null) {
      if(rs.getCount() > 0) {
        rs.moveToFirst();
        // Column indexes are resolved once, before the loop. getColumnIndexOrThrow throws if any
        // of these columns is missing, so this method needs the inbox table layout.
        int cCONVERSATIONID = rs.getColumnIndexOrThrow("conversationid");
        int cGROUPNAME = rs.getColumnIndexOrThrow("groupname");
        int cROOMNAME = rs.getColumnIndexOrThrow("roomname");
        int cSENTDATE = rs.getColumnIndexOrThrow("sentdate");
        int cCANCHAT = rs.getColumnIndexOrThrow("canchat");
        int cISREAD = rs.getColumnIndexOrThrow("isread");
        int cTEXT = rs.getColumnIndexOrThrow("text");
        int cSINGLE_USER_ID = rs.getColumnIndexOrThrow("singleuserid");
        int cSYSMSGTYPE = rs.getColumnIndexOrThrow("sysmsgtype");
        int cROOMTYPE = rs.getColumnIndexOrThrow("roomtype");
        int cDESCRIPTION = rs.getColumnIndexOrThrow("description");
        do {
          ContactItem member = new ContactItem(
              rs.getString(cCONVERSATIONID),
              rs.getString(cGROUPNAME),
              rs.getString(cROOMNAME),
              rs.getString(cSENTDATE),
              "1".equals(rs.getString(cCANCHAT)),
              "1".equals(rs.getString(cISREAD)),
              rs.getString(cTEXT),
              rs.getString(cSINGLE_USER_ID),
              rs.getString(cSYSMSGTYPE),
              rs.getString(cROOMTYPE),
              rs.getString(cDESCRIPTION));
          threads.add(member);
        } while(rs.moveToNext());
      }
      rs.close();
    }
    return threads;
  }

  /**
   * Returns a cursor over every message of the conversation dated at or after sentDate, oldest
   * first. Each row is joined with its readcount from read_status, which is null when no
   * read_status row matches. A null or empty sentDate falls back to getRecentMessages. The caller
   * owns the cursor and has to close it.
   */
  public Cursor getMessagesAfter(String conversationId, String sentDate) {
    if(sentDate == null || sentDate.length() == 0) {
      return getRecentMessages(conversationId);
    }
    // get message after/from "sentDate"
    String selection = new StringBuilder("select chatmessage.*, read_status.readcount from chatmessage")
        .append(" left outer join read_status on chatmessage.conversationid = read_status.r_conversationid")
        .append(" and chatmessage.messageid = read_status.r_messageid")
        .append(" where conversationid=")
        .append(DatabaseUtils.sqlEscapeString(conversationId))
        .append(" and sentdate >= ")
        .append(DatabaseUtils.sqlEscapeString(sentDate))
        .append(" order by sentdate asc")
        .toString();
    Cursor rs = rawQuery2(selection, null);
    return rs;
  }

  /**
   * Returns the newest messages of the conversation in ascending sentdate order, with readcount
   * joined in. The row count is the number of unread messages but at least 20: with 35 unread the
   * newest 35 come back, and with 5 unread the newest 20. The inner query takes the newest rows in
   * descending order, and the outer query puts them back in date order. A null id returns null.
   */
  public Cursor getRecentMessages(String conversationId) {
    if(conversationId != null) {
      int unreadMessages = countUnreadMessages(conversationId);
      if(unreadMessages < 20) {
        unreadMessages = 20;
      }
      String sqlMessageList = new StringBuilder("select chatmessage_new.*, read_status.readcount from (")
          .append("select * from chatmessage where conversationid=")
          .append(DatabaseUtils.sqlEscapeString(conversationId))
          .append(" order by sentdate desc limit ")
          .append(unreadMessages)
          .append(") as chatmessage_new left outer join read_status")
          .append(" on chatmessage_new.conversationid = read_status.r_conversationid")
          .append(" and chatmessage_new.messageid = read_status.r_messageid")
          .append(" order by sentdate asc")
          .toString();
      Cursor rs = rawQuery2(sqlMessageList, null);
      return rs;
    }
    return null;
  }

  /**
   * Counts rows whose isread equals '0'. Rows with a null isread are not counted. Returns 0 when
   * the cursor is null or empty.
   */
  public int countUnreadMessages(String conversationId) {
    int count = 0;
    String selection = "select count(*) from chatmessage where conversationid=? and "
        + "isread = '0'";
    String[] selectionArgs = new String[] { conversationId };
    Cursor rs = rawQuery2(selection, selectionArgs);
    if(rs != null) {
      if(rs.getCount() > 0) {
        rs.moveToFirst();
        count = rs.getInt(0);
      }
      rs.close();
    }
    return count;
  }

  /**
   * True when the query2 lookup finds at least one row with the conversation id. A null id returns
   * false without running a query.
   */
  public boolean hasConversation(String conversationId) {
    boolean hasConvo = false;
    if(conversationId != null) {
      Cursor rs = query2(
          null,
          "conversationid = ?",
          new String[] { conversationId },
          null);
      if(rs != null) {
        if(rs.getCount() > 0) {
          hasConvo = true;
        }
        rs.close();
      }
    }
    return hasConvo;
  }

  /**
   * Empties the table, then bulk inserts one row per member of each thread, each carrying the
   * thread's conversationid. Threads without members add nothing. Returns the inserted count, or 0
   * when no member rows were built, in which case the table stays empty.
   */
  public int insertConversationMembers(ArrayList<Conversation2> threads) {
    // delete old rows
    delete2(null, null);
    ArrayList<ContentValues> processedValues = new ArrayList<ContentValues>();
    ContentValues row;
    Conversation2 thread;
    for(int i=0, size=threads.size(); i<size; i++) {
      thread = threads.get(i);
      ArrayList<Member> members = thread.getMembers();
      if(members.size() > 0) {
        Member member;
        for(int j=0, subSize=members.size(); j<subSize; j++) {
          member = members.get(j);
          row = new ContentValues();
          row.put("conversationid", thread.conversationId);
          row.put("userid", member.userId);
          row.put("username", member.name);
          // add to list
          processedValues.add(row);
        }
      }
    }
    int affectedRows = 0;
    if(processedValues.size() > 0) {
      ContentValues[] rowArray = processedValues.toArray(
          new ContentValues[processedValues.size()]);
      affectedRows = bulkInsert(rowArray);
    }
    return affectedRows;
  }

  /**
   * Empties the table and rebuilds one inbox row per thread. Group name, date, text, canchat,
   * sysmsgtype, roomtype and description come from the thread's latestMessage. Without one,
   * groupname is the empty string and the other message columns are left out. Room name and
   * singleuserid follow the same rules as upsertConversation, and isread comes from the thread's
   * own read flag. Returns the bulk insert count, or 0 for an empty list.
   */
  public int insertConversations(ArrayList<Conversation2> threads,
                                 String currentUserId) {
    // delete old rows
    delete2(null, null);
    ArrayList<ContentValues> processedValues = new ArrayList<ContentValues>();
    ContentValues row;
    Conversation2 thread;
    for(int i=0, size=threads.size(); i<size; i++) {
      thread = threads.get(i);
      // get name
      Conversation latestMessage = thread.latestMessage;
      String groupName = "";
      if(latestMessage != null) {
        groupName = latestMessage.groupName;
      }
      // prepare values
      row = new ContentValues();
      row.put("conversationid", thread.conversationId);
      row.put("groupname", groupName);
      // names
      ArrayList<Member> members = thread.getMembers();
      row.put("roomname",
          joinUserNames(members, currentUserId));
      if(members.size() <= 2) {
        row.put("singleuserid",
            firstOtherUserId(members, currentUserId));
      } else {
        row.putNull("singleuserid");
      }

      if(latestMessage != null) {
        row.put("sentdate", latestMessage.sentDate);
        row.put("text", latestMessage.text);
        row.put("canchat", latestMessage.canChat);

        row.put("sysmsgtype", latestMessage.systemMessageType);
        row.put("roomtype", latestMessage.roomType);
        row.put("description", latestMessage.description);
      }
      row.put("isread", thread.read);
      // add to list
      processedValues.add(row);
    }
    int affectedRows = 0;
    if(processedValues.size() > 0) {
      ContentValues[] rowArray = processedValues.toArray(
          new ContentValues[processedValues.size()]);
      affectedRows = bulkInsert(rowArray);
    }
    return affectedRows;
  }

}
