package app.adapter;

/**
 * Declared as a field type by ProfileView, AccountActivity and MySuccessActivity, none of which
 * builds or uses one.
 */
public class ItemAdapter {
}
