/*
 * Holds the app's shared, process-wide state in static fields: cached packing, shopping and task
 * lists keyed by list name, ad-removal and premium flags, and string and int keys used elsewhere.
 * The packing and shopping maps are filled by turning each name into a loaded or new list through
 * CalleRiaActions, and the task map is rebuilt from AlarmDBHelper. The list getters copy map
 * values into a new ArrayList, so callers that change the returned list leave the cache as it was.
 * Every caller reads and writes the same static fields, so a change made through one method is
 * seen by all others.
 */
package com.norlavex.calleria;

import android.content.Context;
import android.util.Log;

import com.calleria.packing.PackList;
import com.calleria.shopping.ShopList;
import com.calleria.tasks.TasksLists;
import com.calleria.tasks.alarm.AlarmDBHelper;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class StaticData {

    public static String YEARLY_PREMIUM_TEXT;
    public static File cacheDir;

    public static PackList packHelpList;
  private static ShopList shopHelpList;


  /**
   * Requires setShopHelpList to have run first, since the size call dereferences the field before
   * returning it.
   */
  public static ShopList getShopHelpList() {

    Log.w("TESTING" , "getShopHelpList size "+shopHelpList.size());

    return shopHelpList;
  }

  public static void setShopHelpList(ShopList shopHelpList) {
    StaticData.shopHelpList = shopHelpList;
    Log.w("TESTING"  , "setShopHelpList size "+shopHelpList.size());
  }

  public static boolean isPremium = false;

    public static boolean parseRemoveAds = false;
    /**
     * Returns removeAds, which starts true and changes only through setRemoveAds; parseRemoveAds
     * is a separate flag that this method never reads.
     */
    public static boolean isRemoveAds() {

      Log.i("TESTING" , "get removeAds is "+removeAds);
      return removeAds;

    }
  public static long startTime;
  public static long endTime;


  /**
   * source is used only in the log line, to show which caller changed the flag.
   */
  public static void setRemoveAds(boolean removeAds , String source) {
    StaticData.removeAds = removeAds;

    Log.i("TESTING" , "removeAds is "+removeAds+" "+source);
  }

  public static boolean removeAds = true;
    public static ParseObject parseInappPurchases;
    /**
     * Packing lists keyed by list name; setLists(HashMap) replaces the whole map, while
     * setLists(List), addLists and addList add to it or overwrite entries.
     */
    private static HashMap<String , PackList> lists =  new HashMap<>();

    public static boolean inventoryIsSet = false;
    public static String MYDATA = "myData";

    public static final String INAPPPURCHASES = "InAppPurchases";
    public static final String ADS_REMOVE = "remove_ads";

    public static final String FRIENDS = "friends";
    public static final String ALLOWED_USERS = "allowed_users";
    public static final int MOVE_DURATION = 750;
    public static final int DELETE_DURATION = 300;

    public static final String KEY_HASRESULT = "result";
    public static final String UNSAVED_PACK_LISTS = "unsaved_pack_lists";
    public static final String UNSAVED_PACK_ITEMS = "unsaved_pack_items";
    public static final String PACK_LIST_ITEMS = "Items";
    public static final String EMAIL = "emailName";
    public static final String KEY_PREFS = "prefrences";

    public static final String WIDGET_DATA = "widget_data";
    public static final String TOTURIAL_DATA = "toturial";
    public static final String TOTURIAL_CHOOSER = "toturial_chooser";
    public static final String TOTURIAL_MAIN = "toturial_main";
    public static final String TOTURIAL_PACK = "pack tutorial";
    public static final String TOTURIAL_PACK_BASELIST = "pack_baselist";
    public static final String TOTURIAL_PACK_MAIN = "toturial_pack_main";





    public static HashMap<String , ShopList> sLists =  new HashMap<>();
    public static HashMap<String , TasksLists> tLists =  new HashMap<>();
    public static final String PACK_LIST = "PackingList";
    public static final String ACTION_EDITITEM = "edit_item";
    public static final String SHOW_DELETE_DIALOG = "show_delete_dialog";


    public static int windowHeight = 0;

    public final static String DEFAULTIST="defaultList.txt";
    public final static String BASELIST="BaseList.txt";
    public final static String LISTSNAMES="listsNames.txt";
    public final static String KEY_BASELIST="BaseList";
    public final static String KEY_MODE="mode";
    public final static String KEY_ADDINBASE="addInBase";
    public final static String KEY_LISTNAME="listName";

    /**
     * These type codes 0 to 2 have the same values as the BACKMODE_ constants below.
     */
    public static final int PACKING_LIST =0;
    public static final int SHOPPING_LIST=1;
    public static final int TASKS_LIST=2;

    public static final int BACKMODE_PACKING=0;
    public static final int BACKMODE_SHOPPING=1;
    public static final int BACKMODE_TASKS=2;

    public static final String GOT_PACK_EXAMPLES = "got_pack_examples";

    public static final String TASKS_IS_SET = "tasks_set";

  public static final String PARSE_REMOVEADS = "RemoveAds";
    public static final String PARSE_PREMIUM = "Premium";
    public static final String PARSE_PREMIUM_YEARLY = "PremiumYearly";
    public static final String PARSE_PREMIUM_MONTHLY = "PremiumMonthly";
    public static final String PARSE_PREMIUM_TRIAL_USED = "PremiumTrialUsed";
  public static final String PARSE_PREMIUM_DATE = "PremiumDate";
  public static final String PARSE_PREMIUM_EXPARITION = "PremiumExpiration";


  public static final String AD_SHOW = "ad_show";
  public static final int ADS_MAXCOUNT = 8;


  public static final String MAIN_DATA = "main_data";

    public static final String KEY_TASK_LISTNAME = "task_listName";
    public static final String KEY_TASK_NAME = "task_Name";
    public static final String KEY_ITEM_ID = "item_id";
    public static final String KEY_CALL_CONTACT = "call_contact";
    public static final String KEY_CALL_NUMBEER = "call_number";

  public static final String KEY_YEARLY_PREMIUM_TEXT = "yearly_premium_text";
  public static final String KEY_FIRST_SETUP = "first_setup";


  /**
   * The copy's order follows HashMap iteration, not the order in which lists were added.
   */
  public static List<PackList> getLists() {
    List<PackList> getLists = new ArrayList<>();
    getLists.addAll(lists.values());
    return getLists;
  }

  /**
   * Returns the map's live key set, so removing a key from it also drops that list from the cache.
   */
  public static Set<String> getListsKeySet(){

    return lists.keySet();
  }

  /**
   * For each name, loads the combined list, or creates an empty one named after it when the load
   * returns null, runs setupData and stores it under that name, overwriting any earlier entry. For
   * a duplicate name, the later load wins. If any step throws, it returns false at once and keeps
   * the lists already stored: for ["Beach", "Ski"] where "Ski" throws, "Beach" stays cached.
   */
  public static boolean setLists(List<String> list) {
    // The map is created only when null; otherwise the new entries are merged into the existing
    // ones.
    if (lists == null) lists = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            try {
                PackList cList = CalleRiaActions
                        .loadCombinedList(list.get(i));
                if (cList == null) {
                    cList = new PackList();
                    cList.setListName(list.get(i));
                }
                cList.setupData();
                lists.put(list.get(i), cList);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

  /**
   * Copies the shopping map's values; as with getLists, the order follows HashMap iteration.
   */
  public static List<ShopList> getShoppingLists() {
    List<ShopList> getLists = new ArrayList<>();
        getLists.addAll(sLists.values());
        for (int i = 0; i < sLists.size(); i++) {
        }
        return getLists;
    }
  public static List<TasksLists> getTasksLists() {
    List<TasksLists> getLists = new ArrayList<>();
    getLists.addAll(tLists.values());

    return getLists;
  }
  /**
   * Replaces the whole task map with what AlarmDBHelper returns, so earlier entries are dropped.
   * It always returns true, and the helper is closed once the read is done.
   */
  public static boolean setTasksLists(Context context) {
    tLists = new HashMap<>();

    AlarmDBHelper helper = new AlarmDBHelper(context);

    tLists = helper.getHashAlarms();

    helper.close();
    Log.d("ALARM","setgetHashAlarm "+tLists);
    return true;
    }

    /**
     * Works like setLists(List) for shopping lists: null loads become empty named lists, and an
     * exception stops the loop with false while keeping earlier entries.
     */
    public static boolean setShoppingLists(List<String> list) {
        if (sLists == null) sLists = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            try {
                ShopList cList = CalleRiaActions
                        .loadShoppingCombinedList(list.get(i));
                if (cList == null) {
                    cList = new ShopList();
                    cList.setListName(list.get(i));
                }
                cList.setupData();
                sLists.put(list.get(i), cList);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


  /**
   * Removes the stored list through CalleRiaActions and then the cached entry; removePackList drops
   * only the cached entry.
   */
  public static void removeLists(String listName) {

    CalleRiaActions.removeList(listName);

    lists.remove(listName);


  }

  public static void removePackList(String packListName) {

    lists.remove(packListName);
  }

    /**
     * Returns null when no list is cached under that name.
     */
    public static PackList getLists(String listName) {
        return lists.get(listName);
    }

    public StaticData() {
    }

  /**
   * Stores each list under its own name, so a list whose name is already cached replaces the
   * cached one.
   */
  public static void addLists(List<PackList> packLists) {

    Log.w("PARSE", "set lists "+packLists .size());

    for (PackList l : packLists) {

      lists.put(l.getListName() , l);

    }

  }


  /**
   * Rejects a null name, unlike addLists, which would store it under the null key.
   */
  public static void addList(PackList list) {

    Log.i("PARSE","added list "+list.getListName()+" SIZE  "+list.size());

    if (null != list.getListName())
      lists.put(list.getListName(), list);
    else
      throw new NullPointerException("can't get list with null as list name");

  }

  /**
   * Keeps the caller's map itself as the cache, so later changes made through either reference are
   * seen by both.
   */
  public static void setLists(HashMap<String , PackList> hashList){

    Log.w("PARSE", "set lists "+hashList .size());

    lists = hashList;

  }

}
