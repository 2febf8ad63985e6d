package app.screens;

/**
 * Callback that receives a player id.
 */
public interface SelectionListener {

    /**
     * Receives a player id; implementations ignore it without an activity.
     */
    void onSelected(int selectedId);
}
