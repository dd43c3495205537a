/*
 * Supplies one section of a sectioned RecyclerView list of devices, binding each Device to a row
 * that shows its color, name, battery icon and remote indicator, plus a three-state mode button
 * for known devices. Row taps and mode changes go to the OnItemClickListener given to setListener.
 * setWriting disables the mode buttons on rows bound after it. The header is bound with zero size,
 * so it takes no space. A low-battery toast appears at most once across all sections, through a
 * static flag.
 */
package exotic.reversemagnet.ui.main;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import exotic.reversemagnet.R;
import exotic.reversemagnet.model.Device;

import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;

public class Section extends StatelessSection {
    private final List<Device> devices;
    private final String title;
    private final boolean isKnownDevices;

    /**
     * Static, so every Section shares it, and it is never cleared here. Once any device with
     * battery level 0 has been bound, no later bind shows the toast.
     */
    private static boolean alreadyPopped = false;

    private final Activity activity;
    private OnItemClickListener listener;
    /**
     * Read only when a known-device row is bound, so a change reaches only rows bound afterwards.
     */
    private boolean isWriting = false;

    public Section(String title, List<Device> devices, boolean isKnownDevices, Activity activity) {
        super(R.layout.header_main_list, R.layout.item_main_list);

        this.devices = devices;
        this.title = title;
        this.isKnownDevices = isKnownDevices;
        this.activity = activity;
    }

    @Override
    public int getContentItemsTotal() {
        return devices.size();
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        Device device = devices.get(position);

        vh.color.setBackgroundColor(device.getColor());

        vh.name.setText(device.getName());

        // Levels 0 to 4 map to their own icons; any other level gives resource id 0.
        vh.battery.setImageResource(imageResIdForLevel(device.getBatteryLevel()));

        // Level 0 counts as low battery. For example, if two empty devices are bound in turn, one
        // toast appears, naming only the first.
        if (device.getBatteryLevel() == 0 && !alreadyPopped) {
            Toast.makeText(
                    activity.getApplicationContext(),
                    device.getName() + " " + activity.getString(R.string.lowBattery),
                    Toast.LENGTH_SHORT
            ).show();
            alreadyPopped = true;
        }

        vh.remote.setVisibility(device.hasRemotes() ? View.VISIBLE : View.INVISIBLE);


        if (isKnownDevices) {
            vh.button.setEnabled(!isWriting);

            // The old listener is detached before the device's mode is restored, because
            // setCurrentState notifies its listener. Otherwise every bind would report the stored
            // mode as a click, e.g. a device in mode 2 scrolling into view would call
            // onStateClicked with 2.
            vh.button.setListener(null);
            vh.button.setCurrentState(device.getMode());
            vh.button.setListener(new StateButton.Listener() {
                @Override
                public void onStateChanged(int newState) {
                    if (listener != null) {
                        listener.onStateClicked(device, newState);
                    }
                }
            });

            vh.itemView.setBackgroundResource(R.color.ELKnownBackgroundColor);
        } else {
            vh.itemView.setBackgroundResource(R.color.ELBackgroundColor);
            vh.button.setVisibility(View.INVISIBLE);
        }

        // Set again on each bind, so a recycled row reports the device it now shows rather than
        // the one it was first bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(device);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        // The header is hidden by giving it zero size
        holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(0,0));
    }


    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public HeaderViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_title);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public View color;
        public TextView name;
        public ImageView battery;
        public ImageView remote;
        public StateButton button;

        public ViewHolder(View itemView) {
            super(itemView);

            color = itemView.findViewById(R.id.color);
            name = itemView.findViewById(R.id.tv_device_name);
            battery = itemView.findViewById(R.id.iv_device_battery);
            remote = itemView.findViewById(R.id.iv_device_remote);
            button = itemView.findViewById(R.id.sb_device_master);
        }
    }

    /**
     * The switch has no default, so resId stays 0 for levels outside 0 to 4, e.g. 5 or -1.
     */
    private int imageResIdForLevel(int batteryLevel) {
        int resId = 0;

        switch (batteryLevel) {
            case 0:
                resId = R.drawable.ic_battery_level_0_black_24dp;
                break;

            case 1:
                resId = R.drawable.ic_battery_level_1_black_24dp;
                break;

            case 2:
                resId = R.drawable.ic_battery_level_2_black_24dp;
                break;

            case 3:
                resId = R.drawable.ic_battery_level_3_black_24dp;
                break;

            case 4:
                resId = R.drawable.ic_battery_level_4_black_24dp;
                break;
        }

        return resId;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setWriting(boolean writing) {
        isWriting = writing;
    }

    /**
     * onClick fires when a row is tapped. onStateClicked fires when a known device's button moves
     * to a new state: 1, 2 or 3.
     */
    public interface OnItemClickListener {

        void onClick( Device device);
        void onStateClicked(Device device, int state);
    }
}
