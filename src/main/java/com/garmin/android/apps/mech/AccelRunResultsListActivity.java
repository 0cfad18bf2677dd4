/*
 * Lists saved acceleration-run results, either for the one vehicle whose id arrives in the
 * "extra.id" intent extra or for all vehicles when that extra is absent. Runs are read from the
 * database table once in onCreate and wrapped as Item objects in an inner BaseAdapter. Tapping a
 * row, or choosing View from its context menu, opens the detail activity for that run. Choosing
 * Delete records the row in mItemToDelete and shows a confirmation dialog, whose OK handler
 * deletes the run from the database and removes it from the adapter.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.db.AccelRunTable;
import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;
import com.garmin.android.apps.mech.util.Strings;

import java.util.ArrayList;
import java.util.Date;

public class AccelRunResultsListActivity extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Holds the rows on screen; onContextItemSelected and deleteAccelRunItem reach the rows
     * through this field.
     */
    private Adapter mAdapter;
    private ListView mListView;
    /**
     * Taken from the application singleton when the activity object is constructed, before
     * onCreate runs.
     */
    private MechanicDB mDb = MechanicApp.getInstance().getDb();
    /**
     * Null when no vehicle id was passed or no stored vehicle matches it; this also decides
     * whether clear-all removes one vehicle's runs or every run.
     */
    private UserVehicle mVehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.accel_run_list);

        mListView = (ListView)findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter = new Adapter(this));
        mListView.setEmptyView(findViewById(android.R.id.empty));
        
        // -1 is the sentinel for "no vehicle filter"; the same check is repeated below when the
        // vehicle is looked up.
        long vehicleId = getIntent().getLongExtra("extra.id", -1);
        
        AccelRunTable table = (AccelRunTable)mDb.getTable(AccelRun.Results.class);
        
        ArrayList<AccelRun.Results> runs;
        
        if (vehicleId != -1)
            runs = table.findByVehicleId(vehicleId);
        else
            runs = table.findAll();
        
        mAdapter.set(runs);
        
        mVehicle = (vehicleId != -1) ? UserVehicleStorage.findById(vehicleId) : null;
        
        if (mVehicle != null)
        {
            setTitle(getString(R.string.accel_run_list_label_fmt, mVehicle.getName()));
        }
        
        initContextMenu(mListView);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Row waiting for delete confirmation, set just before the dialog is shown and cleared after
     * OK. The dialog's listener reads this field when clicked, so a dialog that Android has cached
     * from an earlier showDialog still deletes the row chosen most recently.
     */
    Item mItemToDelete = null;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        // Deletes one vehicle's runs when a vehicle was resolved in onCreate, otherwise every
        // stored run.
        case AppConstants.DLG_CLEAR_ALL_CONFIRM: // clear all runs confirmation
        {
            return new AlertDialog.Builder(this)
            .setTitle(R.string.dlg_runs_clear_confirm_title)
            .setMessage(R.string.dlg_runs_clear_confirm_message)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (mVehicle != null)
                    {
                        AccelRunTable acTable = (AccelRunTable)mDb.getTable(AccelRun.Results.class);
                        acTable.deleteByVehicleId(mVehicle.getId());
                    }
                    else
                    {
                        mDb.deleteAll(AccelRun.Results.class);
                    }
                }
            }).create();
        }
        // Deletes the row stored in mItemToDelete, which onContextItemSelected must set before it
        // shows this dialog.
        case AppConstants.DLG_DELETE_CONFIRM: // delete single run confirmation
        {
            return new AlertDialog.Builder(this)
            .setTitle(R.string.dlg_run_delete_confirm_title)
            .setMessage(R.string.dlg_run_delete_confirm_message)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    deleteAccelRunItem(mItemToDelete);
                    mItemToDelete = null;
                }
            }).create();
        }
        }
        
        return super.onCreateDialog(id);
    }
    
    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id)
    {
        // The clicked position is looked up through the view's own adapter, so callers must pass a
        // view backed by mAdapter, as onContextItemSelected does with mListView.
        Item item = (Item)adapterView.getAdapter().getItem(pos);
        
        // Both the run object and its database id are passed to the detail activity.
        startActivity(
            new Intent(this, AccelerationRunResultsActivity.class)
                .putExtra("extra.accel.results", item.run)
                .putExtra("extra.id", item.run.id));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The context-menu position indexes mAdapter directly, which matches the list position
        // because the list is backed by that adapter.
        Item selected = (Item)mAdapter.getItem(info.position);
        
        switch(item.getItemId())
        {
        case R.string.delete:
            mItemToDelete = selected;
            showDialog(AppConstants.DLG_DELETE_CONFIRM);
            handled = true;
            break;
        case R.string.view:
            // Reuses the click path, passing the list as the adapter view so the same Item lookup
            // and detail launch happen.
            onItemClick(mListView, mListView, info.position, info.position);
            handled = true;
            break;
        default:
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }

    private void initContextMenu(ListView listView)
    {
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Menu item ids are the string resource ids themselves, which is what the cases in
                // onContextItemSelected compare against.
                int order = 0;
                menu.add(0, R.string.view, order++, R.string.view);
                menu.add(0, R.string.delete, order++, R.string.delete);
            }
        });
    }
    
    /**
     * The row is removed from the adapter only after the database delete, and an Item whose run is
     * null is ignored with no toast shown.
     */
    private void deleteAccelRunItem(Item item)
    {
        AccelRun.Results run = item.run;
        
        if (run != null)
        {
            mDb.delete(run);
            mAdapter.remove(item);
            
            Toast.makeText(this, getString(R.string.run_deleted_toast), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps one run so the adapter can remove a row by Item reference.
     */
    static class Item
    {
        AccelRun.Results run;
        
        Item(AccelRun.Results run)
        {
            this.run = run;
        }
    }
    
    static class ViewHolder
    {
        TextView name;
        TextView time;
    }
    
    /**
     * Keeps the rows as an ArrayList of Item and renders each one through a reused item layout.
     */
    class Adapter extends BaseAdapter
    {
        ArrayList<Item> mItems = new ArrayList<Item>();
        Context         mContext;
        LayoutInflater  mInflater;
        
        Adapter(Context context)
        {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public void set(ArrayList<AccelRun.Results> items)
        {
            // Replaces the row list with a new list instead of appending, then asks the list view
            // to redraw.
            mItems = new ArrayList<Item>(items.size());
            
            for (AccelRun.Results run : items)
                mItems.add(new Item(run));
            
            notifyDataSetChanged();
        }
        
        public ArrayList<AccelRun.Results> getRuns()
        {
            ArrayList<AccelRun.Results> runs = new ArrayList<AccelRun.Results>();
            
            for (Item item : mItems)
            {
                runs.add(item.run);
            }
            
            return runs;
        }
        
        /**
         * Item does not override equals, so this removes the matching row by reference, that is,
         * the same object that getItem returned.
         */
        public void remove(Item item)
        {
            mItems.remove(item);
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount()
        {
            return mItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position is used as the id, so ids shift when a row above is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            
            // A new row view is inflated only when there is none to recycle; a recycled view keeps
            // its ViewHolder in its tag, which avoids repeating the findViewById lookups.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.accel_run_item, null);
                
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.time = (TextView)convertView.findViewById(R.id.time);
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            
            Item item = (Item)getItem(position);
            AccelRun.Results run = item.run;
            
            // Each row shows the run's start timestamp, built into a Date from the stored
            // startDateTime value, next to its total time formatted as a duration.
            holder.name.setText(Strings.formatDateTimeShort(new Date(run.startDateTime)));
            holder.time.setText(Strings.formatMillis(run.totalTime));

            return convertView;
        }
    }
}
