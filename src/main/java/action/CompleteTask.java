/*
 * Handles a click on a firmware row of the update manager's list. It takes the row's item from the
 * firmware adapter, shows its details and hides the password entry. It then binds the install
 * button to a SendInstallUpdateRetryClickListener for that firmware.
 */
package action;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.jalraren.mobile.SendInstallUpdateRetryClickListener;
import com.jalraren.mobile.UpdateManager;
import com.jalraren.mobile.UpdateTask;
import com.jalraren.mobileapp.R;

/**
 * A firmware in the update manager's list: shows its details, where the install button sends the
 * firmware update to the device.
 */
public final class CompleteTask implements AdapterView.OnItemClickListener {
    public final UpdateManager manager;

    public CompleteTask(UpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UpdateTask.UpdateInfo item = (UpdateTask.UpdateInfo) manager.firmwareAdapter.getItem(position);
        manager.showDetails(manager.firmwareAdapter, view, item);
        // A layout click makes this entry visible, so a firmware click hides it again.
        manager.findViewById(R.id.passwordEntry).setVisibility(View.GONE);
        Button button = (Button) manager.findViewById(R.id.button_install);
        // The listener is replaced on each click, so the button acts on the firmware chosen last.
        button.setOnClickListener(new SendInstallUpdateRetryClickListener(manager, button, item));
    }
}
