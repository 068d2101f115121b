/*
 * Tracks counters per key for the launcher badge, one map per user, kept in shared preferences as
 * JSON under "iconCount_" plus the user id. onLogin and onLogout switch the user, which saves the
 * old user's map, empties it and loads the new one. User 0 means no one and is never saved or
 * loaded. Counter changes are synchronized on the map, and the badge value is the number of keys,
 * not the sum of their counts.
 */
package com.mt.app.spaces.classes;

import com.mt.app.spaces.SpacesApp;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class IconCountManager
{
  private final HashMap<String, Integer> countsMap;
  private Integer currentUserId;
  private static IconCountManager INSTANCE;

  public static IconCountManager getInstance ()
  {
    if (INSTANCE == null)
    {
      INSTANCE = new IconCountManager();
    }

    return INSTANCE;
  }

  public IconCountManager setUserId(Integer currentUserId)
  {
    // Order matters: save must run while currentUserId still names the old user, and clear must
    // run before load so the new user's map starts empty.
    if(this.currentUserId != 0)
    {
      save();
    }

    clear();
    this.currentUserId = currentUserId;

    if(currentUserId != 0)
    {
      load();
    }

    return this;
  }

  private IconCountManager ()
  {
    countsMap = new HashMap<String, Integer>();
    currentUserId = 0;
  }

  private void load()
  {
    String mapJson = SpacesApp.getInstance().getSharedPreferences().getString("iconCount_" + currentUserId, null);
    // With nothing stored the map stays empty; malformed JSON ends loading and keeps any entries
    // already put.
    if(mapJson != null)
    {
      try {
        JSONObject jsonObject = new JSONObject(mapJson);

        for(Iterator<String> iter = jsonObject.keys(); iter.hasNext();)
        {
          String key = iter.next();
          synchronized (countsMap) { countsMap.put(key, jsonObject.getInt(key)); }
        }

      }catch (JSONException je){}
    }
  }

  public void save()
  {
    if(currentUserId == 0)
    {
      return;
    }

    String mapJson;
    synchronized (countsMap)
    {
      mapJson = new JSONObject(countsMap).toString();
    }
    SpacesApp.getInstance().getSharedPreferences().edit().putString("iconCount_"+currentUserId, mapJson).commit();
  }

  /**
   * Counts keys, so a key incremented three times still adds 1.
   */
  public Integer getCount()
  {
    return countsMap.size();
  }

  public void incrCnt(String key)
  {
    synchronized (countsMap)
    {
      if (!countsMap.containsKey(key))
      {
        countsMap.put(key, 1);
      } else {
        countsMap.put(key, countsMap.get(key) + 1);
      }
    }
  }


  public void decrCnt(String key)
  {
    synchronized (countsMap)
    {
      if (countsMap.containsKey(key))
      {
        int value = countsMap.get(key);

        // A count of 1 or less removes the key, so a decrement never leaves a zero entry counted
        // by getCount.
        if (value <= 1)
        {
          countsMap.remove(key);
        } else {
          countsMap.put(key, value - 1);
        }
      }
    }
  }


  public void clearCnt(String key)
  {
    synchronized (countsMap)
    {
      countsMap.remove(key);
    }
  }


  public void clear()
  {
    synchronized (countsMap)
    {
      countsMap.clear();
    }
  }


  /**
   * Removes every key starting with prefix; e.g. TOP_COUNTER_ removes TOP_COUNTER_x but keeps
   * NEW_MESSAGE_x.
   */
  public void clear(String prefix)
  {
    synchronized (countsMap)
    {
      for (Iterator<String> iter = countsMap.keySet().iterator(); iter.hasNext(); )
      {
        String str = iter.next();
        if (str.startsWith(prefix))
        {
          iter.remove();
        }
      }
    }
  }

  public void onLogout()
  {
    setUserId(0);
  }

  public void onLogin(Integer userId)
  {
    setUserId(userId);
  }

  public void onAppResume()
  {
    // On resume the top-panel counters are dropped, while NEW_MESSAGE_ counters stay.
    clear(PREFIX.TOP_COUNTER);
  }

  public static class PREFIX
  {
    public static final String NEW_MESSAGE = "NEW_MESSAGE_";
    public static final String TOP_COUNTER = "TOP_COUNTER_";
  }
}
