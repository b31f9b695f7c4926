package com.taldavo.android.member.activity.menudrawer;

/**
 * A menu drawer entry shown as one line of text. Each entry says what a tap on it does.
 */
public abstract class AbsSimpleTextMenuDrawerItem {

    private final Class<?> activityClass;
    private int menuTextId;

    /**
     * @param menuTextId    the string resource of the text
     * @param activityClass the screen the entry stands for, or null when it opens none
     */
    public AbsSimpleTextMenuDrawerItem(int menuTextId, Class<?> activityClass) {
        this.menuTextId = menuTextId;
        this.activityClass = activityClass;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public int getMenuTextId() {
        return menuTextId;
    }

    public void setMenuTextId(int menuTextId) {
        this.menuTextId = menuTextId;
    }

    /**
     * Does what the entry stands for, from the given screen.
     */
    public abstract void onClick(AbsMenuDrawerActivity activity);
}
