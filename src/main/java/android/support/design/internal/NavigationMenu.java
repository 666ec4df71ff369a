/*
 * Menu builder whose sub-menus are NavigationSubMenu instances bound to this menu, so any sub-menu
 * added here can pass its item changes back up to this parent.
 */
package android.support.design.internal;

import android.content.Context;
import android.support.annotation.RestrictTo;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.SubMenu;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public class NavigationMenu extends MenuBuilder {
    public NavigationMenu(Context context) {
        super(context);
    }

    @Override
    public SubMenu addSubMenu(int group, int id, int categoryOrder, CharSequence title) {
        // The item is created and registered first, and is then linked to a new sub-menu that
        // points back at this menu.
        MenuItemImpl item = (MenuItemImpl) addInternal(group, id, categoryOrder, title);
        NavigationSubMenu subMenu = new NavigationSubMenu(getContext(), this, item);
        item.setSubMenu(subMenu);
        return subMenu;
    }
}
