package action;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.jalraren.mobile.SendInstallUpdateClickListener;
import com.jalraren.mobile.UpdateManager;
import com.jalraren.mobile.UpdateTask;
import com.jalraren.mobileapp.R;

/**
 * A device in the update manager's list: shows its details, where the install button sends the
 * project bundle to the device.
 */
public final class PopUpContainer implements AdapterView.OnItemClickListener {
    public final UpdateManager manager;

    public PopUpContainer(UpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UpdateTask.UpdateInfo item = (UpdateTask.UpdateInfo) manager.deviceAdapter.getItem(position);
        manager.showDetails(manager.deviceAdapter, view, item);
        manager.findViewById(R.id.passwordEntry).setVisibility(View.GONE);
        Button button = (Button) manager.findViewById(R.id.button_install);
        button.setOnClickListener(new SendInstallUpdateClickListener(manager, button, item));
    }
}
