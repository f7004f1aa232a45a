package app.action;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.jalraren.mobile.PasswordInstallClickListener;
import com.jalraren.mobile.UpdateManager;
import com.jalraren.mobile.UpdateTask;
import com.jalraren.mobileapp.R;

/**
 * A layout in the update manager's list: shows its details, where the password is entered and the
 * install button installs it from the update server.
 */
public final class LayoutItemClickListener implements AdapterView.OnItemClickListener {
    public final UpdateManager manager;

    public LayoutItemClickListener(UpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UpdateTask.UpdateInfo item = (UpdateTask.UpdateInfo) manager.layoutAdapter.getItem(position);
        manager.showDetails(manager.layoutAdapter, view, item);
        manager.findViewById(R.id.passwordEntry).setVisibility(View.VISIBLE);
        Button button = (Button) manager.findViewById(R.id.button_install);
        button.setOnClickListener(new PasswordInstallClickListener(manager, button, item));
    }
}
