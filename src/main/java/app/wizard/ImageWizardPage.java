/*
 * A DeviceNode page that opens an ImageGridFragment and keeps its entries in a plain list;
 * ImageItem is the parcelable entry, identified by zOrder alone.
 */
package app.wizard;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.gallery.ImageGridFragment;
import model.DeviceNode;
import model.DeviceTreeBase;

/**
 * A page whose items are pictures of the layout's pages, shown in a grid.
 */
public class ImageWizardPage extends DeviceNode {
    public final ArrayList items = new ArrayList();

    public ImageWizardPage(DeviceTreeBase tree, String title) {
        super(tree, title);
    }

    @Override
    public final Fragment createFragment() {
        return withKey(new ImageGridFragment());
    }

    // The layout page with this zOrder is drawn into bitmap by loadTask
    public static final class ImageItem implements Parcelable {
        public final int zOrder;
        public Bitmap bitmap;
        public AsyncTask loadTask;

        public ImageItem(int zOrder) {
            this.zOrder = zOrder;
        }

        /**
         * Two items are equal when their zOrder matches, whatever their bitmap or load task, and
         * hashCode returns zOrder to agree with that.
         */
        @Override
        public final boolean equals(Object o) {
            return o instanceof ImageItem && ((ImageItem) o).zOrder == zOrder;
        }

        @Override
        public final int hashCode() {
            return zOrder;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Only zOrder goes into the parcel; bitmap and loadTask are not written.
            dest.writeInt(zOrder);
        }
    }
}
