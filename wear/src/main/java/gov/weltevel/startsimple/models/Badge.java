package gov.weltevel.startsimple.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;

/**
 * A badge the phone says was earned: its name, and its image read from the item's asset. Reading
 * the asset waits on the data layer, so it is built off the main thread.
 */
public class Badge implements Parcelable {
    public final String name;
    public final Bitmap image;

    public Badge(Context context, DataMap map) {
        name = map.getString("name");
        Bitmap bitmap = null;
        Asset asset = map.getAsset("image");
        if (asset != null) {
            try (InputStream in = Tasks.await(Wearable.getDataClient(context).getFdForAsset(asset)).getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // without its image the badge shows its name only
            }
        }
        image = bitmap;
    }

    private Badge(Parcel in) {
        name = in.readString();
        image = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeParcelable(image, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Badge> CREATOR = new Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel in) {
            return new Badge(in);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };
}
