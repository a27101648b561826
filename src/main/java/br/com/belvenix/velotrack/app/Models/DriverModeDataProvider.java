/*
 * Holds the ordered list of readings shown in driver mode and stores it as Gson JSON under "data"
 * in the "drive_mode" shared preferences. The constructor restores the saved list, or builds one
 * row per key of a fresh BluetoothResponse's JSON when nothing is saved yet. setData copies new
 * values onto rows by matching JSON keys to each row's sub-id, then saves the list. Removal, move
 * and swap change only the in-memory list and keep one removed row for undo; these changes are
 * stored only when setData next saves.
 */
package br.com.belvenix.velotrack.app.Models;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.belvenix.velotrack.app.adapters.AbstractDataProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverModeDataProvider extends AbstractDataProvider {

	private Context context;
	
	
    /**
     * One row holds the reading's text (value), a unit shown beside it (subValue) and the JSON key
     * it is filled from (sId). The constructor does not set the pinned flag, so it starts false.
     */
    public static final class DriverModeData extends Data {

        private final long mId;
        private final int mViewType;
        private String value;
        private String subValue;
        private boolean mPinned;
        private final String sId;

        DriverModeData(long id, String value, int viewType, String subValue, String sId) {
            mId = id;
            this.value = value;
            mViewType = viewType;
            this.subValue = subValue;
            this.sId = sId;
        }
        
        public String getSubId() {
        	return sId;
        }

        public String getSubValue() {
        	return subValue;
        }

        @Override
        public int getViewType() {
            return mViewType;
        }

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public boolean isSectionHeader() {
            return false;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public String getText() {
            return value;
        }

        @Override
        public boolean isPinned() {
            return mPinned;
        }

        @Override
        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }
    }

    private List<DriverModeData> data;

    private DriverModeData lastRemoved;
    private int lastRemovedPosition;

    public DriverModeDataProvider(Context context) {
    	data = new ArrayList<>();
        lastRemoved = null;
        lastRemovedPosition = -1;
    	this.context = context;

    	// When nothing is stored yet, ids run 0, 1, 2 in key iteration order, and each row gets
    	// view type 0 and unit "Km/h"; a key that getString rejects is skipped without using up an
    	// id.
    	if(getArray() == null) {
    		
    		BluetoothResponse driverModeObjects = new BluetoothResponse();
    		int id = 0;
    		JSONObject all = driverModeObjects.toJSON();
	        for(Iterator<String> it = all.keys(); it.hasNext(); ) {
	        	String key = it.next();
				try {
					data.add(
							// id, value, tipo (texto, ou %)
							new DriverModeData(id, all.getString(key), 0, "Km/h", key)
					);
					id++;
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
    	} else {
    		// The saved list replaces the empty one, so order and values come from the last save.
    		this.data = getArray();
    	}
    	
    	

    }

    /**
     * Keys with no matching row are ignored, and rows with no matching key keep their old value;
     * if two rows shared a sub-id, both would be updated. The whole list is then written back,
     * including any reordering done since the last save.
     */
    public void setData(BluetoothResponse driverModeObject) {
    	
    	JSONObject all = driverModeObject.toJSON();

        // JSONObject contendo os dados recuperados
        // faz um for no JSONObject
        for(Iterator<String> entryIt = all.keys(); entryIt.hasNext(); ) {
      	  
          String key = entryIt.next();

          for (int i = 0; i < data.size(); i++) {
        	  DriverModeData it = data.get(i);
        	  // separa o id e value
        	  if (key.equals(it.getSubId())) {
        		  try {
					it.value = all.getString(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
          }
        }
        
        saveArray(data);
    }
    
    /**
     * Returns null when nothing has been saved; the constructor uses that null to decide whether
     * to build the default list.
     */
    private List<DriverModeData> getArray() {
    	SharedPreferences appSharedPrefs;
        // get shared preferences
        appSharedPrefs = this.context.getSharedPreferences("drive_mode", Context.MODE_PRIVATE);
        
        Gson gson;
        
        String json = appSharedPrefs.getString("data", null);
        if(json != null) {
	        Type type = new TypeToken<List<DriverModeData>>(){}.getType();
	        gson = new Gson();
	        return gson.fromJson(json, type);
        } else {
        	return null;
        }
    }
    
    private void saveArray(List<DriverModeData> in) {
    	// get shared preferences
        SharedPreferences appSharedPrefs = this.context.getSharedPreferences("drive_mode", Context.MODE_PRIVATE);
        // get preferences editor
        SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(data);
        prefsEditor.putString("data", json);
        prefsEditor.commit();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Data getItem(int index) {
        // The index is checked here, so a bad index is reported with its value in the exception
        // message.
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return data.get(index);
    }

    @Override
    public void removeItem(int position) {
        // Only the latest removal is kept; a second removal replaces the first, which can then no
        // longer be undone.
        lastRemoved = data.remove(position);
        lastRemovedPosition = position;
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        final DriverModeData item = data.remove(fromPosition);

        data.add(toPosition, item);
        // After a move the old position no longer fits, so clearing it makes a later undo append
        // the removed row at the end.
        lastRemovedPosition = -1;
    }

    @Override
    public void swapItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        Collections.swap(data, toPosition, fromPosition);
        lastRemovedPosition = -1;
    }

    /**
     * Puts the last removed row back at its old position if that index is still inside the list,
     * otherwise at the end. It returns where the row went, or -1 when there is nothing to undo.
     * For example, removing position 2 from five rows leaves four, and undo puts the row back at
     * 2; if the list has since shrunk to one row, it is appended at index 1.
     */
    @Override
    public int undoLastRemoval() {
        if (lastRemoved != null) {
            int insertedPosition;
            if (lastRemovedPosition >= 0 && lastRemovedPosition < data.size()) {
                insertedPosition = lastRemovedPosition;
            } else {
                insertedPosition = data.size();
            }

            data.add(insertedPosition, lastRemoved);

            lastRemoved = null;
            lastRemovedPosition = -1;

            return insertedPosition;
        } else {
            return -1;
        }
    }
}
