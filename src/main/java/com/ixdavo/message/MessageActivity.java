/*
 * Shows the entries of TextLogger.logger as a swipe-to-delete list of messages, each with a
 * formatted time, its text and a read flag. geneItems copies the logger into mMessageItems in the
 * same order, so one index names the same message in the list, in mMessageItems and in TextLogger.
 * Every delete, mark-read and clear updates both sides at that index to keep them aligned. A pull
 * to refresh rebuilds the list from the logger after a two-second delay. A long press marks one
 * message read and opens it in a dialog; the menu can mark all messages read or delete all of
 * them.
 */
package com.ixdavo.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.ixdavo.ihome.R;
import com.ixdavo.v700.TextLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageActivity extends Activity implements SlidingDeleteListView.IXListViewListener,AdapterView.OnItemLongClickListener {
	private SlidingDeleteListView mListView;
    private Handler mHandler;
    private LayoutInflater mInflater;
    /**
     * Passed to SlideAdapter in init; every change made here is followed by notifyDataSetChanged.
     */
    private List<MessageItem> mMessageItems = new ArrayList<MessageItem>();

    private SlideAdapter slideAdapter;
 // 上一次点击的View
    private SlidingDeleteSlideView mLastSlideViewWithStatusOn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_layout);
        getActionBar().setTitle(getResources().getString(R.string.message));
        init();
    }
    /**
     * geneItems runs before the adapter is built, so the first display already holds the logger's
     * entries.
     */
    private void init() {
        mHandler = new Handler();
        geneItems();
        mListView = (SlidingDeleteListView) findViewById(R.id.xListView);
        mInflater = getLayoutInflater();
        slideAdapter = new SlideAdapter(this,
        		mMessageItems,
                mInflater,
                new onSlideListener(),
                new onDeleteListen());
        mListView.setEnableSlidingDelete(true);
        mListView.setAdapter(slideAdapter);
        mListView.setOnItemLongClickListener(this);
        mListView.setXListViewListener(this);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	// Both items use id 0; each gets its own click listener below, so the id never tells them
    	// apart.
    	MenuItem read = menu.add(0, 0, 0, R.string.message_readall);
    	MenuItem del = menu.add(0, 0, 0, R.string.message_delall);
    	read.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	del.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	read.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Bounded by the rows shown: a message that arrived after geneItems has no row yet
				// and stays unread.
				for(int i=0;i<mMessageItems.size();i++){
					mMessageItems.get(i).iRead = 1;
					TextLogger.setRead(i);
				}
				slideAdapter.notifyDataSetChanged();
				// Returning false leaves the event unhandled, so Android then calls
				// onOptionsItemSelected, where id 0 goes to the superclass.
				return false;
			}
		});
    	del.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The logger and the list are cleared together, so their indices stay aligned.
				TextLogger.removeAll();
				mMessageItems.clear();
				slideAdapter.notifyDataSetChanged();
				return false;
			}
		});
    	
    	return true;
    }
    /**
     * Appends without clearing, so a rebuild must clear mMessageItems first, as onRefresh does.
     * Times are formatted to the minute, and seconds are dropped.
     */
    private void geneItems() {
    	TextLogger.data lo;
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    	for(int i=0;i<TextLogger.logger.size();i++) {
    		lo = TextLogger.logger.get(i);
    		MessageItem item = new MessageItem();
            Date curDate = new Date(lo.date);
    		item.title = formatter.format(curDate);
            item.msg= lo.text;
            item.iRead = lo.iRead;
            mMessageItems.add(item);
    	}
    }
    private void onLoad() {
        mListView.stopRefresh();
        mListView.setRefreshTime("");
    }
    /**
     * Shrinks the last opened row whenever a different row slides, and remembers a row once it
     * reports SLIDE_STATUS_ON.
     */
    private class onSlideListener implements SlidingDeleteSlideView.OnSlideListener {

        @Override
        public void onSlide(View view, int status) {
            if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
                mLastSlideViewWithStatusOn.shrink();
            }

            if (status == SlidingDeleteSlideView.SLIDE_STATUS_ON) {
                mLastSlideViewWithStatusOn = (SlidingDeleteSlideView) view;
            }
        }
    }

    private class onDeleteListen implements SlideAdapter.OnDeleteListener {
        @Override
        public void onDelete(View view, int position) {
        	// The same position is removed from both lists. Removing it from only one would shift
        	// later indices, and mark-read or delete would then act on the wrong logger entry.
        	mMessageItems.remove(position);
        	TextLogger.remove(position);
            slideAdapter.notifyDataSetChanged();
        }
    }

    /* 刷新和加载事件的接口 */
    @Override
    public void onRefresh() {
        // Posted to the Handler that init created on the UI thread, so the rebuild and the notify
        // run on that thread after 2000 ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	mMessageItems.clear();
            	geneItems();
                slideAdapter.notifyDataSetChanged();
                onLoad();
            }
        }, 2000);
    }
    
	@Override
	public void onScrollListener(int firstVisibleItem) {
		
	}
	@Override
	public void onScrollListenerBottom() {
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracts one from the list position to get the message index, which is then used for
		// the item, the logger and the dialog alike. For position 3, message index 2 is marked
		// read and shown.
		mMessageItems.get(position-1).iRead = 1;
		TextLogger.setRead(position-1);
		slideAdapter.notifyDataSetChanged();
		dialog(position-1);
		return false;
	}
	protected void dialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage( mMessageItems.get(position).msg);
        builder.setTitle(R.string.message_details);
        builder.setPositiveButton(R.string.message_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		int id = item.getItemId();
		// The action-bar home button closes the activity; other items go to the superclass.
		if(id == android.R.id.home){
			this.finish();
			ret = true;
		}else
			ret = super.onOptionsItemSelected(item);

		return ret;
	}

}
