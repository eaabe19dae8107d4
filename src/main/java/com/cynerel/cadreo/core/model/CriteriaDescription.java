package com.cynerel.cadreo.core.model;

import java.util.ArrayList;

/**
 * One search criterion (function, sector, location, company size or salary), read from the
 * criteria database. number is the server's count for it, when it has one.
 */
public class CriteriaDescription
{
    public String uri = null;
    public String name = null;
    public String number = null;
    public Boolean isSelected = false;
    public ArrayList<CriteriaDescription> childrens = new ArrayList<CriteriaDescription>();
    /** The name in lower case without accents, as the picker's search compares it. */
    public String searchableName = null;
}
