/*
 * Describes one drawer row; every field is final and set only by the constructor, so a row's text,
 * icons, border and colour cannot change once it is built.
 */
package com.cynerel.cadreo.core.model;

/**
 * One row of the drawer menu.
 */
public class MenuItemDescription
{
    public final String text;
    public final int icon;
    public final int selectedIcon;
    public final boolean displayBorder;
    public final boolean isGreen;

    public MenuItemDescription(String text, int icon, int selectedIcon, boolean displayBorder, boolean isGreen)
    {
        this.text = text;
        this.icon = icon;
        this.selectedIcon = selectedIcon;
        this.displayBorder = displayBorder;
        this.isGreen = isGreen;
    }
}
