package com.ixdavo.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdavo.ihome.R;

import java.util.List;

/**
 * Rows of the message list: each a SlidingDeleteSlideView holding message_list_item.
 */
public class SlideAdapter extends BaseAdapter {
	public interface OnDeleteListener {
		public void onDelete(View view, int position);
	}

	private Context mContext;
	private List<MessageItem> mMessageItems;
	private LayoutInflater mInflater;
	private SlidingDeleteSlideView.OnSlideListener mOnSlideListener;
	private OnDeleteListener mOnDeleteListener;

	public SlideAdapter(Context context, List<MessageItem> messageItems, LayoutInflater inflater,
			SlidingDeleteSlideView.OnSlideListener onSlideListener, OnDeleteListener onDeleteListener) {
		mContext = context;
		mMessageItems = messageItems;
		mInflater = inflater;
		mOnSlideListener = onSlideListener;
		mOnDeleteListener = onDeleteListener;
	}

	@Override
	public int getCount() {
		return mMessageItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessageItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		SlidingDeleteSlideView slideView = (SlidingDeleteSlideView) convertView;
		if (slideView == null) {
			slideView = new SlidingDeleteSlideView(mContext);
			slideView.setContentView(mInflater.inflate(R.layout.message_list_item, null));
			slideView.setOnSlideListener(mOnSlideListener);
			holder = new ViewHolder(slideView);
			slideView.setTag(holder);
		} else {
			holder = (ViewHolder) slideView.getTag();
		}
		// A reused row starts closed.
		slideView.shrink();

		MessageItem item = mMessageItems.get(position);
		holder.icon.setImageResource(item.iRead == 1 ? R.drawable.message_read : R.drawable.message_noread);
		holder.title.setText(item.title);
		holder.msg.setText(item.msg);
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnDeleteListener != null) {
					mOnDeleteListener.onDelete(v, position);
				}
			}
		});
		return slideView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
		TextView msg;
		View delete;

		ViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.icon);
			title = (TextView) view.findViewById(R.id.title);
			msg = (TextView) view.findViewById(R.id.msg);
			delete = view.findViewById(R.id.delete);
		}
	}
}
