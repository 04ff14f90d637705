package co.uk.zalvolia.fastdeliveryroute.dragdrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of a draggable list: each row shows its text in the first text id and its number in the
 * second. The adapter works on the caller's list, so onDrop and onRemove change that list.
 */
public final class DragNDropAdapter extends BaseAdapter implements DropListener, RemoveListener {
	private final int[] mLayouts;
	private final int[] mTextIds;
	private final int[] mNumberIds;
	private final ArrayList<String> mContent;
	private final LayoutInflater mInflater;

	public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemTextIds, int[] itemNumberIds,
			ArrayList<String> content) {
		mLayouts = itemLayouts;
		mTextIds = itemTextIds;
		mNumberIds = itemNumberIds;
		mContent = content;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mContent.size();
	}

	@Override
	public String getItem(int position) {
		return mContent.get(position);
	}

	/** The id is the position, which the screen's context menu uses as the index into its list. */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = (convertView != null) ? convertView : mInflater.inflate(mLayouts[0], parent, false);
		((TextView) row.findViewById(mTextIds[0])).setText(mContent.get(position));
		((TextView) row.findViewById(mNumberIds[0])).setText(String.valueOf(position + 1));
		return row;
	}

	@Override
	public void onDrop(int from, int to) {
		String moved = mContent.remove(from);
		mContent.add(to, moved);
		notifyDataSetChanged();
	}

	@Override
	public void onRemove(int which) {
		if (which >= 0 && which < mContent.size()) {
			mContent.remove(which);
			notifyDataSetChanged();
		}
	}
}
