/*
 * Feeds an expandable list with route legs: each RouteInfo in the supplied list is one group, and
 * the strings from its getInstructions() are that group's children. Group rows show start and
 * finish addresses, distance, and either a plain duration or a duration with ETA, stop time and
 * ETD, each built as a string-resource label, ": " and the value. Child rows render each
 * instruction as HTML, with an inner image getter supplying an icon for embedded images. Both row
 * kinds reuse recycled views through holder objects kept in the view tag, so subviews are looked
 * up only when a row is first inflated.
 */
package co.uk.zalvolia.fastdeliveryroute.routesummary;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import co.uk.zalvolia.fastdeliveryroute.R;

import java.util.List;

public class ShowRouteInfoAdapter extends BaseExpandableListAdapter {

    /**
     * Held by reference, so the caller's later changes to the list are seen by every getter below;
     * positions from the list view index straight into it.
     */
    private List<RouteInfo> _listRowRouteInfo;
    private LayoutInflater layoutInflater;
    /**
     * Used for string lookups in the formatters and for loading the icon in ImageGetter.
     */
    private Context context;

    public ShowRouteInfoAdapter(Context context, List<RouteInfo> listDataHeader) {
        this.context = context;
        this._listRowRouteInfo = listDataHeader;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the raw instruction string, not the rendered HTML; an out-of-range position
        // throws from List.get.
        return this._listRowRouteInfo.get(groupPosition).getInstructions().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // IDs are just positions; because hasStableIds returns false, the list view does not treat
        // them as lasting identities.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        ChildViewHolder holder;
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered; its holder is stored as the
            // tag so later calls skip findViewById.
            convertView = layoutInflater.inflate(R.layout.route_info_listrow_child, null);
            holder = new ChildViewHolder();
            holder.instruction = (TextView) convertView.findViewById(R.id.instruction);
            convertView.setTag(holder);
        } else {
            // A recycled child row always carries a ChildViewHolder tag, set when this method
            // inflated it.
            holder = (ChildViewHolder)convertView.getTag();
        }

        // The instruction is parsed as HTML, so markup such as "Turn <b>left</b>" shows "left" in
        // bold; ImageGetter is asked for each embedded image and no tag handler is given.
        holder.instruction.setText(Html.fromHtml(
                _listRowRouteInfo.get(groupPosition).getInstructions().get(childPosition),
                new ImageGetter(), null));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Equals the size of the group's instruction list; a leg with no instructions expands to
        // nothing.
        return this._listRowRouteInfo.get(groupPosition).getInstructions().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listRowRouteInfo.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listRowRouteInfo.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        ParentViewHolder holder;

        if (convertView == null) {
            // Every header subview is looked up once here and cached in the holder for reuse.
            convertView = layoutInflater.inflate(R.layout.route_info_listrow_header, null);
            holder = new ParentViewHolder();
            holder.startAddress = (TextView) convertView.findViewById(R.id.start);
            holder.finishAddress = (TextView) convertView.findViewById(R.id.finish);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.duration = (TextView) convertView.findViewById(R.id.duration);
            holder.duration_with_stop_mins = (TextView) convertView.findViewById(R.id.duration_with_stop_mins);
            holder.eta = (TextView) convertView.findViewById(R.id.eta);
            holder.stopMins = (TextView) convertView.findViewById(R.id.stop_time);
            holder.etd = (TextView) convertView.findViewById(R.id.etd);
            convertView.setTag(holder);
        } else {
            holder = (ParentViewHolder) convertView.getTag();
        }

        // All texts are set on every call, since a recycled row still shows the previous group's
        // values.
        holder.startAddress.setText(formattedStartAddress(groupPosition));
        holder.finishAddress.setText(formattedFinishAddress(groupPosition));
        holder.distance.setText(formattedDistance(groupPosition));
        // With zero stop minutes only the plain duration is shown. Otherwise the duration moves to
        // duration_with_stop_mins, and the ETA, stop time and ETD are filled in. Each branch shows
        // its own views again, because a reused row may come from the other kind.
        if (_listRowRouteInfo.get(groupPosition).getStopMins() == 0) {
            holder.duration.setText(formattedDuration(groupPosition));
            holder.duration.setVisibility(View.VISIBLE);
            holder.duration_with_stop_mins.setVisibility(View.GONE);
            holder.eta.setVisibility(View.GONE);
            holder.etd.setVisibility(View.GONE);
            holder.stopMins.setVisibility(View.GONE);
        } else {
            holder.duration.setVisibility(View.GONE);
            holder.duration_with_stop_mins.setText(formattedDuration(groupPosition));
            holder.eta.setText(formattedEta(groupPosition));
            holder.stopMins.setText(formattedStopMins(groupPosition));
            holder.etd.setText(formattedEtd(groupPosition));
            holder.duration_with_stop_mins.setVisibility(View.VISIBLE);
            holder.eta.setVisibility(View.VISIBLE);
            holder.stopMins.setVisibility(View.VISIBLE);
            holder.etd.setVisibility(View.VISIBLE);
        }

        return  convertView;
    }

    private String formattedStartAddress(int groupPosition) {
        // For example, a "From" label and start address "1 High St" give "From: 1 High St";
        // String.concat throws NullPointerException if the address is null.
        return  context.getString(R.string.route_info_from)
                .concat(": ")
                .concat(_listRowRouteInfo.get(groupPosition).getStartAddress());
    }

    private String formattedFinishAddress(int groupPosition) {
        // Pickup legs use the pickup label, all other legs the destination label, before the same
        // ": " and finish address.
        return  ((_listRowRouteInfo.get(groupPosition).isPickup())
                ? context.getString(R.string.route_pickup_at)
                : context.getString(R.string.route_info_to))
                .concat(": ")
                .concat(_listRowRouteInfo.get(groupPosition).getFinishAddress());
    }

    private String formattedDistance(int groupPosition) {
        return  context.getString(R.string.route_info_distance)
                .concat(": ")
                .concat(_listRowRouteInfo.get(groupPosition).getDistanceText());
    }

    private String formattedDuration(int groupPosition) {
        return  context.getString(R.string.route_info_duration)
                .concat(": ")
                .concat(_listRowRouteInfo.get(groupPosition).getDurationText());
    }

    private String formattedEta(int groupPosition) {
        return  context.getString(R.string.eta)
                .concat(": ")
                .concat(_listRowRouteInfo.get(groupPosition).getEta());
    }

    private String formattedEtd(int groupPosition) {
        return  context.getString(R.string.etd)
                .concat(": ")
                .concat(_listRowRouteInfo.get(groupPosition).getEtd());
    }

    private String formattedStopMins(int groupPosition) {
        // For example, 5 stop minutes give the stop label, ": 5 " and the minutes label.
        return  context.getString(R.string.stop_for)
                .concat(": ")
                .concat(String.valueOf(_listRowRouteInfo.get(groupPosition).getStopMins()))
                .concat(" ")
                .concat(context.getString(R.string.minutes));
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every instruction row can be selected.
        return true;
    }

    /**
     * Maps image sources found in instruction HTML to drawables; only the one source name checked
     * below gets an icon, and any other source gets null.
     */
    private class ImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            Drawable d = null;
            if (source.equals("hughjackman.jpg")) {
                d = context.getResources().getDrawable(
                        R.drawable.information_icon_48);
                // Bounds are set to the intrinsic size, since a drawable's bounds start empty and
                // it would otherwise draw with no size.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }
            return d;
        }
    }

    /**
     * Caches the single text view of an inflated child row.
     */
    static class ChildViewHolder {
        TextView instruction;
    }

    /**
     * Caches all eight text views of an inflated header row so getGroupView can refill them
     * without lookups.
     */
    static class ParentViewHolder {
        TextView startAddress;
        TextView finishAddress;
        TextView distance;
        TextView duration;
        TextView duration_with_stop_mins;
        TextView eta;
        TextView stopMins;
        TextView etd;
    }
}
