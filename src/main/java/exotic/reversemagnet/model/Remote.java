package exotic.reversemagnet.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One schedule of a lamp: a start and an end time, and the days it runs on, Monday first.
 * Travels between screens as the EXTRA_REMOTE intent extra.
 */
public class Remote implements Parcelable {

    public final Date startDate;
    public final Date endDate;
    public final boolean[] days;

    public Remote(Date startDate, Date endDate, boolean[] days) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.days = days;
    }

    private Remote(Parcel in) {
        this(new Date(in.readLong()), new Date(in.readLong()), in.createBooleanArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startDate.getTime());
        dest.writeLong(endDate.getTime());
        dest.writeBooleanArray(days);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Remote> CREATOR = new Creator<Remote>() {
        @Override
        public Remote createFromParcel(Parcel in) {
            return new Remote(in);
        }

        @Override
        public Remote[] newArray(int size) {
            return new Remote[size];
        }
    };
}
