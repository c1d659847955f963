/*
 * Builds the drawer's rows from a fixed array of names. Each call returns a new list, so a caller
 * can change its own list without affecting another's.
 */
package com.zennovio.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's rows, in the order MainActivity opens them.
 */
public class MenuItems {
    /**
     * Each index is the position that MainActivity's displayView switches on, so reordering the
     * names also means changing that switch.
     */
    private static final String[] NAMES = {"Earn More", "Impression Task", "Install Task", "Network",
            "Team Status", "News", "Support", "Support History", "About"};

    public static List<Menu> getMenuItems() {
        List<Menu> items = new ArrayList<>();
        for (String name : NAMES) {
            Menu menu = new Menu();
            menu.name = name;
            items.add(menu);
        }
        return items;
    }

    public static class Menu {
        public String name;
    }
}
