/*
 * Shows a list of Remote entries as rows with their start and end time and seven day toggles,
 * followed by one extra row for adding a new entry. getItemCount decides how many rows exist, and
 * getItemViewType marks the row just past the list as the add row. onCreateViewHolder and
 * onBindViewHolder pick the layout and holder by that type. Row, delete and add clicks all go to
 * one OnItemClickListener, which is read when the click happens.
 */
package exotic.reversemagnet.ui.configure;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import exotic.reversemagnet.R;
import exotic.reversemagnet.model.Remote;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class ConfigRemoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_REMOTE = 1;
    private static final int TYPE_ADD = 2;
    /**
     * Upper bound on the number of rows; once the list holds this many entries the add row no
     * longer fits.
     */
    private static final int MAX_REMOTES = 10;

    private final List<Remote> items;
    private OnItemClickListener listener;

    public ConfigRemoteAdapter(List<Remote> remoteList){
        items = remoteList;
    }

    @Override
    public int getItemViewType(int position) {
        // The add row sits right after the last entry: with 3 entries, positions 0 to 2 are
        // remotes and position 3 is the add row.
        return position == items.size() ? TYPE_ADD : TYPE_REMOTE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        RecyclerView.ViewHolder holder;
        // Inflate the custom layout

        if (viewType == TYPE_REMOTE) {
            View remoteView = inflater.inflate(R.layout.item_config_remote, parent, false);
            // Create a new holder instance
            holder = new RemoteViewHolder(remoteView);
        } else {
            View view = inflater.inflate(R.layout.item_add_remote, parent, false);
            holder = new AddViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == TYPE_REMOTE) {
            final RemoteViewHolder rvh = (RemoteViewHolder) holder;
            // Only reached for remote rows, whose positions are below items.size(), so the lookup
            // stays in range.
            final Remote remote = items.get(position);

            // Times are shown as 24-hour hours and minutes, e.g. 18:30; the date part of startDate
            // and endDate is not shown.
            DateFormat sdf = new SimpleDateFormat("HH:mm");
            String startDateString = sdf.format(remote.startDate);
            String endDateString = sdf.format(remote.endDate);

            rvh.start.setText(startDateString);
            rvh.end.setText(endDateString);
            // days is indexed Monday first: index 0 is Monday and index 6 is Sunday.
            rvh.monday.setChecked(remote.days[0]);
            rvh.tuesday.setChecked(remote.days[1]);
            rvh.wednesday.setChecked(remote.days[2]);
            rvh.thursday.setChecked(remote.days[3]);
            rvh.friday.setChecked(remote.days[4]);
            rvh.saturday.setChecked(remote.days[5]);
            rvh.sunday.setChecked(remote.days[6]);

            // Listeners are reattached on every bind because holders are reused for other
            // positions; the remote and position captured here are those of the current bind.
            rvh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onRemoteClicked(remote, position);
                }
            });

            rvh.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onDeleteClicked(remote, position);
                }
            });

        } else if (holder.getItemViewType() == TYPE_ADD) {
            // The add row carries no data, so only its click is wired.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onNewRemote();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the add button while there is room; at 10 or more entries the count is
        // fixed at 10, so the add row disappears and only the first 10 entries show. With 4
        // entries the count is 5; with 10 it is 10.
        return items.size() < MAX_REMOTES ? items.size() + 1: MAX_REMOTES;
    }

    /**
     * May be set before or after binding, since the click handlers read the field when they fire.
     */
    public void setListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * Holds the row's views, looked up once per inflated row rather than on every bind.
     */
    public static class RemoteViewHolder extends RecyclerView.ViewHolder {
        public TextView start;
        public TextView end;
        public ToggleButton monday;
        public ToggleButton tuesday;
        public ToggleButton wednesday;
        public ToggleButton thursday;
        public ToggleButton friday;
        public ToggleButton saturday;
        public ToggleButton sunday;
        public ImageButton deleteButton;

        public RemoteViewHolder(View itemView) {
            super(itemView);

            start = itemView.findViewById(R.id.tv_start_date);
            end = itemView.findViewById(R.id.tv_end_date);
            monday  = itemView.findViewById(R.id.tg_monday);
            tuesday = itemView.findViewById(R.id.tg_tuesday);
            wednesday= itemView.findViewById(R.id.tg_wednesday);
            thursday = itemView.findViewById(R.id.tg_thursday);
            friday = itemView.findViewById(R.id.tg_friday);
            saturday = itemView.findViewById(R.id.tg_saturday);
            sunday = itemView.findViewById(R.id.tg_sunday);
            deleteButton = itemView.findViewById(R.id.btn_delete);
        }
    }

    public static class AddViewHolder extends RecyclerView.ViewHolder {

        public AddViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Callbacks get the Remote and its adapter position so the caller can edit or remove the
     * matching list entry.
     */
    public interface OnItemClickListener{
        void onRemoteClicked(Remote rem, int index);
        void onNewRemote();
        void onDeleteClicked(Remote rem, int index);
    }
}
