/*
 * Builds SQL text through chained calls and runs it against the app's database. A Select, Update
 * or Delete object renders the head of the statement. Its from or set call returns a From that
 * collects joins, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT and the values for ? placeholders, and
 * renders them after the head in that fixed order. Values are stored in the order of the calls
 * that supply them, so those calls must follow the order their placeholders take in the final
 * text. A From either maps query rows to models through a caller's executor or runs a statement
 * with no result.
 */
package com.mt.app.spaces.db;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.mt.app.spaces.SpacesApp;
import com.mt.app.spaces.base.Model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class SqlCreator {
  /**
   * OUTER is written as LEFT OUTER in the SQL; a join with no type is a plain JOIN.
   */
  enum JoinType {  LEFT, OUTER, INNER, CROSS };
  
  /**
   * Each head renderer ends its text with a space so the From can append the next clause directly.
   */
  public interface Sqlable {
    String toSql();
  }
  
  /**
   * One join clause owned by a From. The as call keeps the chain on the join, while on and using
   * hand back the owning From so the query can go on.
   */
  public static class Join implements Sqlable {
    private String mTable;
    private String mAlias;
    private String mOn;
    private From mFrom;
    private String[] mUsing;
    private JoinType mJoinType;
    
    public Join(From from, String table, JoinType joinType) {
      mFrom = from;
      mTable = table;
      mJoinType = joinType;
    }
    
    public Join as(String alias) {
      mAlias = alias;
      return this;
    }
    
    public From on(String on) {
      mOn = on;
      return mFrom;
    }
    
    /**
     * The values go into the owning From's list at this moment, so to match the SQL order this
     * must be called before any where that adds values.
     */
    public From on(String on, Object... args) {
      mOn = on;
      mFrom.addArguments(args);
      return mFrom;
    }
    
    public From using(String... columns) {
      mUsing = columns;
      return mFrom;
    }
    
    @Override
    public String toSql() {
      StringBuilder closure = new StringBuilder();
      
      if (mJoinType != null) {
        closure.append(mJoinType == JoinType.OUTER ? "LEFT OUTER" : mJoinType.toString());
        closure.append(' ');
      }
      closure.append("JOIN ");
      closure.append(mTable);
      closure.append(' ');
      
      if (mAlias != null) {
        closure.append("AS ");
        closure.append(mAlias);
        closure.append(' ');
      }
      
      // When both are set, ON wins and USING is left out. Example:
      // leftJoin("contact").as("c").on("c._id = m.contact") renders LEFT JOIN contact AS c ON
      // c._id = m.contact followed by a space.
      if (mOn != null) {
        closure.append("ON ");
        closure.append(mOn);
        closure.append(' ');
      } else if (mUsing != null) {
        closure.append("USING (");
        closure.append(TextUtils.join(", ", mUsing));
        closure.append(") ");
      }
      
      return closure.toString();
    }
    
    @Override
    public String toString() {
      return toSql();
    }
  }
  
  public static class Update implements Sqlable {
    private String mTable;
    private String mSet;
    
    public Update(String table) {
      mTable = table;
    }
    
    /**
     * The SET values are the first ones added to the new From, matching the SET text coming before
     * any WHERE text; the From is marked for writing.
     */
    public From set(String sql, Object... args) {
      mSet = sql;
      return new From(this, args, true);
    }
    
    @Override
    public String toSql() {
      StringBuilder closure = new StringBuilder();
      closure.append("UPDATE ");
      closure.append(mTable);
      
      closure.append(" SET ");
      closure.append(mSet);
      
      closure.append(' ');
      
      return closure.toString();
    }
    
    @Override
    public String toString() {
      return toSql();
    }
  }
  
  public static class Delete implements Sqlable {
    private String mTable;
    
    /**
     * Marked for writing, so the no-result execute opens the writable database.
     */
    public From from(String table) {
      mTable = table;
      return new From(this, true);
    }
    
    @Override
    public String toSql() {
      StringBuilder closure = new StringBuilder();
      closure.append("DELETE FROM ");
      closure.append(mTable);
      closure.append(' ');
      
      return closure.toString();
    }
    
    @Override
    public String toString() {
      return toSql();
    }
  }
  
  public static class Select implements Sqlable {
    private String mTable;
    private String[] mProjection;
    
    /**
     * An empty projection is rendered as SELECT *.
     */
    public From from(String table) {
      return from(table, new String[0]);
    }
    
    public From from(String table, String[] projection) {
      mTable = table;
      mProjection = projection;
      // Marked as not for writing, so a select run through the no-result execute opens the
      // readable database.
      return new From(this, false);
    }
    
    @Override
    public String toSql() {
      StringBuilder closure = new StringBuilder();
      closure.append("SELECT ");
      
      if (mProjection.length > 0) {
        closure.append(TextUtils.join(", ", mProjection));
      } else {
        closure.append("*");
      }
      
      closure.append(" FROM ");
      closure.append(mTable);
      closure.append(' ');
      
      return closure.toString();
    }
    
    @Override
    public String toString() {
      return toSql();
    }
  }
  
  public static class From {
    private Sqlable mSqlable;
    
    private String mCondition;
    private String mHaving;
    private String mGroup;
    private String mOrder;

    /**
     * Chooses the writable database over the readable one in the no-result execute; getCursor does
     * not look at it.
     */
    private Boolean toWrite =false;
    
    /**
     * Placeholder values in the order they were added, already converted by addArguments.
     */
    private ArrayList<Object> mArgs = new ArrayList<Object>();
    private int mOffset = 0;
    /**
     * -1 means no limit was set; limit accepts only values from 1 up.
     */
    private int mLimit = -1;
    private ArrayList<Join> mJoins = new ArrayList<Join>();
    
    public From(Sqlable sqlable, Boolean p_toWrite) {
      mSqlable = sqlable;
      toWrite = p_toWrite;
    }
    
    public From(Sqlable sqlable, Object[] args, Boolean p_toWrite) {
      this(sqlable, p_toWrite);
      addArguments(args);
    }
    
    public From where(String condition) {
      return where(condition, new Object[0]);
    }
    
    /**
     * Repeated calls are joined with AND, each side in parentheses: where("a = ?", 1).where("b =
     * ?", 2) gives (a = ?) AND (b = ?) with values 1 then 2.
     */
    public From where(String condition, Object... args) {
      if (TextUtils.isEmpty(mCondition)) {
        mCondition = condition;
      } else {
        mCondition = "(" + mCondition + ") AND (" + condition + ")";
      }
      addArguments(args);
      return this;
    }
    
    public From having(String having) {
      return having(having, new String[0]);
    }
    
    /**
     * Replaces any earlier HAVING text rather than combining it as where does.
     */
    public From having(String having, String... args) {
      mHaving = having;
      addArguments(args);
      return this;
    }
    
    public From groupBy(String groupBy) {
      mGroup = groupBy;
      return this;
    }
    
    public From orderBy(String order) {
      mOrder = order;
      return this;
    }
    
    public From limit(int limit) {
      if (limit < 1) {
        throw new IllegalArgumentException();
      }
      mLimit = limit;
      return this;
    }
    
    public From offset(int offset) {
      if (offset < 0) {
        throw new IllegalArgumentException();
      }
      mOffset = offset;
      return this;
    }
    
    /**
     * Sets the offset first, then the limit; either check can throw IllegalArgumentException.
     */
    public From limit(int offset, int limit) {
      return offset(offset).limit(limit);
    }

    public String toSql() {
      StringBuilder closure = new StringBuilder();
      closure.append(mSqlable.toSql());
      if (!mJoins.isEmpty()) {
        for (Join join : mJoins) {
          closure.append(join.toSql());
        }
      }
      if (!TextUtils.isEmpty(mCondition)) {
        closure.append("WHERE ");
        closure.append(mCondition);
        closure.append(' ');
      }
      if (!TextUtils.isEmpty(mGroup)) {
        closure.append("GROUP BY ");
        closure.append(mGroup);
        closure.append(' ');
      }
      if (!TextUtils.isEmpty(mHaving)) {
        closure.append("HAVING ");
        closure.append(mHaving);
        closure.append(' ');
      }
      if (!TextUtils.isEmpty(mOrder)) {
        closure.append("ORDER BY ");
        closure.append(mOrder);
        closure.append(' ');
      }
      // Uses SQLite's LIMIT offset,count form. offset(10).limit(20) gives LIMIT 10,20. offset(10)
      // alone gives LIMIT 10,-1, which SQLite reads as no upper bound. With neither set, the
      // clause is left out.
      if (mOffset > 0 || mLimit > 0) {
        closure.append("LIMIT ");
        if (mOffset > 0) {
          closure.append(mOffset);
          closure.append(',');
        }
        closure.append(mLimit);
        closure.append(' ');
      }
      return closure.toString();
    }
    
    public String toString() {
      return toSql();
    }
    
    public void addArguments(Object[] objects) {
      for (Object obj : objects) {
          if (obj == null) {
              mArgs.add(null);
          } else {
              Object mObj;

              // Booleans become 0/1, small integer and float types are widened, anything else is stored as text
              if (obj.getClass() == Boolean.TYPE || obj.getClass() == Boolean.class) {
                  mObj = obj.equals(true) ? 1 : 0;
              } else if (obj.getClass() == Integer.TYPE || obj.getClass() == Integer.class ||
                         obj.getClass() == Double.TYPE || obj.getClass() == Double.class) {
                  mObj = obj;
              } else if (obj.getClass() == Byte.TYPE || obj.getClass() == Byte.class) {
                  mObj = (int) (byte) obj;
              } else if (obj.getClass() == Short.TYPE || obj.getClass() == Short.class) {
                  mObj = (int) (short) obj;
              } else if (obj.getClass() == Float.TYPE || obj.getClass() == Float.class) {
                  mObj = (double) (float) obj;
              } else {
                  // A Long such as 5L is stored here as the string "5", as are strings and any
                  // other object.
                  mObj = "" + obj;
              }

              mArgs.add(mObj);
          }
      }
    }
    
    /**
     * Always opens the readable database, whatever toWrite holds, and binds every value as its
     * toString text.
     */
    public SQLiteCursor getCursor() {
      String[] argStrs = new String[mArgs.size()];
      
      if (argStrs.length > 0) {
        for (int i = 0; i < argStrs.length; i++) {
          argStrs[i] = mArgs.get(i).toString();
        }
      }
      
      return (SQLiteCursor) SpacesApp.getInstance().getSpacDbHelper().getReadableDatabase().rawQuery(toSql(), argStrs);
    }

    /**
     * Sets limit 1 on this From itself, so the limit stays for any later use of the same builder.
     * Returns null when no row matched.
     */
    public <T extends BaseModel> T executeSingle(BaseModel.SqlExecutor sqlExec) {
      limit(1);
      List<T> mList = execute(sqlExec);

      return (mList.isEmpty() ? null : mList.get(0));
    }

    /**
     * Each cursor row goes to the executor in order, and null results are left out. Any exception,
     * from the SQL or from the executor, is logged, and the models mapped before it are returned.
     * An empty list can therefore mean either no rows or a failure. The cursor is closed in every
     * case.
     */
    public <T extends BaseModel> List<T> execute(BaseModel.SqlExecutor sqlExec) {

      ArrayList<T> mList = new ArrayList<T>();

      SQLiteCursor cursor = null;


      try {
        cursor = getCursor();

        while (cursor.moveToNext()) {
          T mItem = (T) sqlExec.execute(cursor);

          if (mItem != null) {
            mList.add(mItem);
          }
        }
      } catch (Exception e) {
        Log.e("ERROR", "cant get cursor " + e.toString());
        //error in SQL
      } finally {
        if(cursor != null)
          cursor.close();
      }


      return mList;
    }

    /**
     * Any SQL error is logged and nothing is reported to the caller.
     */
    public void execute() {
      Object[] args = new Object[mArgs.size()];

      if (args.length > 0) {
        mArgs.toArray(args);

        // Arguments are bound as text, null stays null
        for (int i = 0, count = args.length; i < count; i++) {
          // Numbers are passed as text. Anything else, including values that addArguments turned
          // into strings, is bound as its text; null is bound as NULL.
          if (args[i] instanceof Number) {
            args[i] = args[i].toString();
          } else if (args[i] != null) {
            args[i] = args[i].toString();
          }
        }
      }

      try {
        SQLiteDatabase db;

        // Update and Delete builders set toWrite; a Select run this way uses the readable
        // database.
        if (toWrite) {
          db = SpacesApp.getInstance().getSpacDbHelper().getWritableDatabase();
        } else {
          db = SpacesApp.getInstance().getSpacDbHelper().getReadableDatabase();
        }

        db.execSQL(toSql(), args);
      } catch (Exception e) {
        Log.e("ERROR", "cant execute sql " + e.toString());
        //error in SQL
      }
    }
    
    /**
     * Each join method appends to mJoins, and joins render in the order they were added, right
     * after the head clause.
     */
    public Join join(String table) {
      Join join = new Join(this, table, null);
      mJoins.add(join);
      return join;
    }

    public Join leftJoin(String table) {
      Join join = new Join(this, table, JoinType.LEFT);
      mJoins.add(join);
      
      return join;
    }

    public Join outerJoin(String table) {
      Join join = new Join(this, table, JoinType.OUTER);
      mJoins.add(join);
      return join;
    }

    public Join innerJoin(String table) {
      Join join = new Join(this, table, JoinType.INNER);
      mJoins.add(join);
      return join;
    }

    public Join crossJoin(String table) {
      Join join = new Join(this, table, JoinType.CROSS);
      mJoins.add(join);
      return join;
    }

  }
}
