package model;

/**
 * Told when a page's data or the sequence of pages changes.
 */
public interface DeviceSelectionListener {
    void refreshSteps();

    void onNodeUpdated(DeviceNode node);
}
