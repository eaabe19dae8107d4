/*
 * Groups items under a title; items starts as an empty list, not null.
 */
package com.cynerel.cadreo.core.model;

import java.util.ArrayList;

public class SectionDescription
{    
    public String title = null;
    public ArrayList<ItemDescription> items = new ArrayList<ItemDescription>();
}
